/*
 * Holds one parser, formatter and method store and hands them, with the mergeExisting flag, to
 * each TestMerger it creates, either directly through newCombination or through a Session used as
 * a Transformer. A Session parses the target text afresh on every transform call, merges its test
 * case into it and returns the diff. getLines then reports the method keys recorded by the last
 * successful transform.
 */
package com.zalviren.combiner.merge;

import com.zalviren.combiner.ast.RewriteFormatter;
import com.zalviren.combiner.ast.SourceParser;
import com.zalviren.combiner.ordering.MethodStore;
import com.zalviren.combiner.testcase.TestCaseFactory;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.github.difflib.patch.Patch;

import java.util.List;

/**
 * A factory and common resources for TestMerger objects.
 */
public final class TestCombiner
{
	private final SourceParser parser;
	private final RewriteFormatter formatter;
	private final MethodStore<MethodDeclaration> methodStore;
	/**
	 * Set to true in the constructor and not changed by the shown code, so every merger built here
	 * merges assertion-only methods into matching existing ones.
	 */
	private boolean mergeExisting;

	public TestCombiner(final MethodStore<MethodDeclaration> methodStore)
	{
		this.parser = new SourceParser();
		this.formatter = new RewriteFormatter();
		this.methodStore = methodStore;
		this.mergeExisting = true;
	}

	public final TestMerger newCombination(final String source)
	{
		return new TestMerger(source,
				this.parser,
				this.methodStore,
				this.formatter,
				this.mergeExisting);
	}

	public final Transformer createTransformer(final String className, final TestCaseFactory source)
	{
		return new Session(className, source);
	}

	final class Session implements Transformer
	{
		private final String className;
		private final TestCaseFactory source;
		/**
		 * Null until the first transform succeeds, so getLines may only be called after one.
		 */
		private TestMerger merger;

		public Session(final String className, final TestCaseFactory source)
		{
			this.className = className;
			this.source = source;
		}

		@Override
		public final Patch<String> transform(final String target)
		{
			try
			{
				final TestMerger merger = new TestMerger(target,
						parser,
						methodStore,
						formatter,
						mergeExisting);
				merger.mergeTestCase(source, className);
				// Assigned only after mergeTestCase returns, so a failed transform leaves the
				// earlier merger in place for getLines.
				this.merger = merger;

				return this.merger.getPatch();
			}
			catch (final CombinerException ex)
			{
				throw ex;
			}
			catch (final Throwable t)
			{
				throw new CombinerException(t);
			}
		}

		@Override
		public final List<String> getLines()
		{
			return this.merger.getCombinedMethods();
		}
	}
}
