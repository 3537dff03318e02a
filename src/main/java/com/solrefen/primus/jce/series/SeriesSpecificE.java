/*
 * Platform "E" inherits all behaviour from SeriesSpecificX, overriding nothing.
 */
package com.solrefen.primus.jce.series;

class SeriesSpecificE extends SeriesSpecificX implements Specific {
}
