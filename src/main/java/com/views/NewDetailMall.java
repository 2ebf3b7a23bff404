/*
 * Declares an empty public class with no fields or methods.
 */
package com.views;

public class NewDetailMall {

}
