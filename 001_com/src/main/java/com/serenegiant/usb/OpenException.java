/*
 * Unchecked exception with no fields or messages of its own.
 */
package com.serenegiant.usb;

public class OpenException extends RuntimeException {
}
