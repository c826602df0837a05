/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.brimelio.vendetta;

class OffScreenPresentation {
}
