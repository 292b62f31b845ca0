/*
 * Abstract class with no members, so subclasses inherit nothing beyond Object.
 */
package com.galbeto.kafe.Models;

public abstract class Tets {
}
