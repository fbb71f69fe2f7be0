/*
 * Times an operation. measureStart captures wall-clock milliseconds, and measureEnd, given that
 * value, logs the elapsed time under a logger named after the measured class.
 */
package com.jalmenex.life.client.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DurationMeasuring {

	public static long measureStart() {
		return System.currentTimeMillis();
	}

	public static void measureEnd(final long start,
			@Nonnull final Class<?> klass, @Nonnull final String method,
			@Nullable final Object... args) {
		final Logger log = LoggerFactory.getLogger(
				"com.jalmenex.life.client.duration." + klass.getSimpleName());
		if (log.isDebugEnabled()) {
			final long stop = System.currentTimeMillis();
			final var buffer = new StringBuilder();
			// The elapsed time is right-aligned in five characters, as in "   42ms Foo.bar". At
			// trace level the arguments are added as "(a, b)", with the trailing separator
			// removed; null args give "()".
			buffer.append(String.format("%1$5s",
					Long.toString(stop - start)));
			buffer.append("ms ");
			buffer.append(klass.getSimpleName());
			buffer.append('.');
			buffer.append(method);
			if (log.isTraceEnabled()) {
				buffer.append('(');
				if (args != null) {
					for (final Object o : args) {
						buffer.append(o);
						buffer.append(", ");
					}
					if (args.length > 0) {
						buffer.setLength(buffer.length() - 2);
					}
				}
				buffer.append(')');
				log.trace(buffer.toString());
			} else {
				log.debug(buffer.toString());
			}
		}
	}

}
