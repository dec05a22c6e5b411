/*
 * Declares VerticalAdapter, an empty package-private interface with no members.
 */
package com.beldevio.main;

interface VerticalAdapter {
}
