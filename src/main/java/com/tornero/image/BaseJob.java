/*
 * Abstract base for Job implementations; it adds nothing of its own.
 */
package com.tornero.image;

public abstract class BaseJob implements Job {
}
