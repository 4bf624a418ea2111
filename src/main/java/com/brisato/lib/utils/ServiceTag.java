/*
 * Declares an empty package-private interface with no methods.
 */
package com.brisato.lib.utils;

interface ServiceTag {
}
