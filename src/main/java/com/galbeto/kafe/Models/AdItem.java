/*
 * Empty model class with no fields, constructors or methods of its own.
 */
package com.galbeto.kafe.Models;

public class AdItem {
}
