package com.zalviren.combiner.merge;

import com.github.difflib.patch.Patch;

import java.util.List;

/**
 * A description for a modification to be made to a Java source.
 */

public interface Transformer
{
	/**
	 * Create a difference from the current source text to the document of this Transformer.
	 *
	 * @param source the current source text
	 * @return Differences between the current source document and the target document.
	 */
	public Patch<String> transform(String source);

	/**
	 * Provide line-by-line access to the result of the source transformation. This method may not be
	 * implemented on all transformer objects.
	 *
	 * @return Result of transforming the source.
	 */
	public default List<String> getLines()
	{
		throw new UnsupportedOperationException();
	}
}
