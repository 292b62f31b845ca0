package com.galbeto.kafe.Models;

/**
 * Result handed to ResponseListener.OnSuccess. No caller reads anything from it, so it carries no
 * data.
 */
public class Response {
}
