/*
 * Abstract text log destination with an enabled check and a write that returns a boolean.
 */
package com.zalnolio.cloudcc.command;

public abstract class LogSink {

	public abstract boolean isEnabled();

	public abstract boolean write(String content);

}
