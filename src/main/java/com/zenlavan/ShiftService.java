/*
 * Declares ShiftService as an empty class with no fields or methods.
 */
package com.zenlavan;

public class ShiftService {
}
