package com.selsaren.fwk.services;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.logging.Level;

/**
 * Base of the unchecked exceptions that a service throws; each subclass tells a kind of failure
 * (missing resource, conflict, bad argument...).
 */
public class ServiceException extends IxdaRoRuntimeException {

	/** Serial version UID */
	private static final long serialVersionUID = 4619286025371907563L;

	/**
	 * @param message The message of the exception
	 */
	public ServiceException(String message) {
		super(message);
	}

	/**
	 * @param message The message of the exception
	 * @param cause The cause of the exception
	 */
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Wraps an exception into a service exception with a message that says where it happened.
	 * <p>
	 * A service exception keeps its kind: the wrapper is of the same class as the wrapped exception.
	 * Any other exception becomes an {@link InternalServiceException}.
	 *
	 * @param e The exception to wrap
	 * @param message The message of the wrapper
	 * @return The wrapper, whose cause is <code>e</code>
	 */
	public static ServiceException wrap(Throwable e, String message) {
		if (e instanceof NotFoundException) {
			return new NotFoundException(message, e);
		} else if (e instanceof ConflictException) {
			return new ConflictException(message, e);
		} else if (e instanceof BadArgumentException) {
			return new BadArgumentException(message, e);
		} else if (e instanceof NotImplementedException) {
			return new NotImplementedException(message, e);
		} else if (e instanceof ServiceException && e.getClass() == ServiceException.class) {
			return new ServiceException(message, e);
		}
		return new InternalServiceException(message, e);
	}

	/**
	 * Gives the level at which a failure is logged, from the first service exception in its chain of
	 * causes: a failure caused by the request of the caller (a missing resource, a conflict, a bad
	 * argument, an unsupported feature) is a {@link Level#WARNING}, any other failure is
	 * {@link Level#SEVERE}.
	 *
	 * @param throwable The failure
	 * @return The level at which it is logged
	 */
	public static Level getLoggingLevel(Throwable throwable) {
		for (Throwable t = throwable; t != null; t = t.getCause()) {
			if (t instanceof ServiceException) {
				return t instanceof NotFoundException || t instanceof ConflictException || t instanceof BadArgumentException
						|| t instanceof NotImplementedException ? Level.WARNING : Level.SEVERE;
			}
		}
		return Level.SEVERE;
	}

}
