/*
 * Declares an empty Dependencies class in util, with no members.
 */
package util

class Dependencies {
}
