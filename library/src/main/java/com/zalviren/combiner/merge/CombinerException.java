package com.zalviren.combiner.merge;

/**
 * Thrown when tests cannot be combined.
 */
public final class CombinerException extends RuntimeException
{
	private static final long serialVersionUID = -5866817868473445589L;

	/**
	 * Default constructor.
	 */
	public CombinerException()
	{
		super();
	}

	/**
	 * Constructor with custom message
	 */
	public CombinerException(final String msg)
	{
		super(msg);
	}

	/**
	 * Constructor for wrapping another exception
	 */
	public CombinerException(final Throwable t)
	{
		super(t);
	}
}
