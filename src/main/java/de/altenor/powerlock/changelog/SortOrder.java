/*
 * Lists three sort choices: none, ordered and unordered.
 */
package de.altenor.powerlock.changelog;

enum SortOrder {
    NONE,
    ORDERED,
    UNORDERED;
}
