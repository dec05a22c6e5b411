/*
 * Declares an empty interface, separate from MainActivity's nested MyViewHolder class.
 */
package com.beldevio.main;

interface MyViewHolder {
}
