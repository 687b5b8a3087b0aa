/*
 * Merges one parsed test class into a target compilation unit by recording edits on a single
 * ASTRewrite; getPatch and getSource later render those edits against the original text.
 * mergeTestCase adds the test's imports and reconciles the package declarations. It then either
 * appends the whole test class or, when the target has a class of the same name, copies each
 * method in (or appends assertion-only bodies to a matching method), copies missing fields, merges
 * Spring test annotations and removes imports left unused. Each merged method's qualified key is
 * collected for getCombinedMethods.
 */
package com.zalviren.combiner.merge;

import com.zalviren.combiner.ast.AstEditor;
import com.zalviren.combiner.ast.CombinerUtil;
import com.zalviren.combiner.ast.IdentifierFinder;
import com.zalviren.combiner.ast.RewriteFormatter;
import com.zalviren.combiner.ast.SourceParser;
import com.zalviren.combiner.i18n.BundleFactory;
import com.zalviren.combiner.ordering.MethodSet;
import com.zalviren.combiner.ordering.MethodStore;
import com.zalviren.combiner.testcase.ParsedTestCase;
import com.zalviren.combiner.testcase.TestCaseFactory;
import com.zalviren.cover.spring.FrameworkAnnotation;
import com.zalviren.cover.spring.SpringTestType;
import com.zalviren.cover.spring.support.SpringTestRegistry;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTParser;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Annotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayInitializer;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CompilationUnit;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ImportDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MemberValuePair;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NormalAnnotation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PackageDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeDeclaration;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import com.github.difflib.patch.Patch;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The core merger object for combining tests into a single source file.
 */
public final class TestMerger
{
	private final CompilationUnit unit;
	/**
	 * All changes go through this rewrite, so later reads use getRewrittenList to see insertions
	 * and removals made earlier in the same merge.
	 */
	private final ASTRewrite rewrite;
	private final String initialSource;
	/**
	 * Filled only when the test merges into an existing class of the same name; appending a whole
	 * new class adds no keys.
	 */
	private final List<String> combinedMethods;
	private final RewriteFormatter formatter;
	private final boolean mergeExisting;

	private MethodStore<MethodDeclaration> methodStore;
	private static final ResourceBundle messages = BundleFactory.getBundle();

	/**
	 * The source text is parsed once here and kept as initialSource; every later rewrite is recorded
	 * against this same unit, and getPatch and getSource diff or format against that text.
	 */
	TestMerger(final String source,
			final SourceParser parser,
			final MethodStore<MethodDeclaration> methodStore,
			final RewriteFormatter formatter,
			final boolean mergeExisting)
	{
		this.unit = parser.parse(ASTParser.K_COMPILATION_UNIT, source, CompilationUnit.class);
		this.rewrite = ASTRewrite.create(this.unit.getAST());
		this.initialSource = source;
		this.combinedMethods = new ArrayList<>();
		this.methodStore = methodStore;
		this.formatter = formatter;
		this.mergeExisting = mergeExisting;
	}

	/**
	 * Builds a key of the form package.Type.method:()V, leaving out the package part when it is
	 * null. For example, package com.a, type FooTest and method testBar give
	 * com.a.FooTest.testBar:()V. The descriptor is always the literal ()V, whatever the method's
	 * real signature.
	 */
	private static String qualifiedMethodName(final PackageDeclaration packageDeclaration,
			final TypeDeclaration typeDeclaration, final MethodDeclaration methodDeclaration)
	{
		final StringBuilder name = new StringBuilder();
		if (packageDeclaration != null)
		{
			name.append(packageDeclaration.getName().getFullyQualifiedName()).append(".");
		}
		name.append(typeDeclaration.getName().getIdentifier())
			.append(".")
			.append(methodDeclaration.getName().getIdentifier())
			.append(":")
			.append("()V");
		return name.toString();
	}

	/**
	 * Compares full names exactly, so an on-demand import of the annotation's package does not
	 * count, because only the import's name such as com.a is compared.
	 */
	private static boolean importsContain(final String name, final List<ImportDeclaration> imports)
	{
		return imports.stream()
					  .anyMatch(importDecl -> importDecl.getName()
														.getFullyQualifiedName()
														.equals(name));
	}

	/**
	 * Returns the simple name when the annotation's qualified name is imported exactly, and the
	 * qualified name otherwise; the result is what the mergeable predicate compares against. A
	 * type missing from SpringTestRegistry is treated as an internal error.
	 */
	private static String annotationNameFor(final SpringTestType annotation,
			final List<ImportDeclaration> imports)
	{
		final FrameworkAnnotation frameworkAnnotation = SpringTestRegistry.find(annotation)
																			.orElseThrow(() -> new AssertionError("Spring framework expected to support "
																					+ annotation.toString()));
		if (importsContain(frameworkAnnotation.getQualifiedName(), imports))
		{
			return frameworkAnnotation.getSimpleName();
		}
		return frameworkAnnotation.getQualifiedName();
	}

	private static Optional<MemberValuePair> findPair(final String attributePair,
			final List<MemberValuePair> annotations)
	{
		return annotations.stream()
						  .filter(p -> p.getName().getIdentifier().equals(attributePair))
						  .findFirst();
	}

	/**
	 * Accepts either spelling, because an annotation may be written by simple name after an import
	 * or fully qualified; a same-named annotation from another package also matches by simple
	 * name.
	 */
	private static boolean isAnnotationOf(final Annotation annotation,
			final FrameworkAnnotation frameworkAnnotation)
	{
		final String name = annotation.getTypeName().getFullyQualifiedName();
		return name.equals(frameworkAnnotation.getSimpleName()) || name.equals(frameworkAnnotation.getQualifiedName());
	}

	/**
	 * Merges the values of one attribute, such as controllers, from one annotation into another
	 * through list rewrites, so values inserted by earlier calls are visible through
	 * getRewrittenList. If the target lacks the attribute, the whole pair is copied. Otherwise
	 * each source value is appended unless the target array already holds a class literal with the
	 * same simple-type name. Example: target classes = A.class and source classes = {A.class,
	 * B.class} leave the target with A.class, then B.class.
	 */
	private static void mergeAnnotation(final String attribute,
			final Annotation from,
			final Annotation into,
			final CompilationUnit unit,
			final ASTRewrite rewrite)
	{
		// A marker or single-member target has no named attribute list to extend, so merging into
		// it is refused with a localized message naming both annotations.
		if (into.isMarkerAnnotation() || into.isSingleMemberAnnotation())
		{
			throw new CombinerException(MessageFormat.format(messages.getString("ast_combination_annotation_incompatible"),
					attribute,
					from,
					into));
		}

		// A marker or single-member source sets no named attribute, so it has nothing to merge.
		if (!from.isNormalAnnotation())
		{
			return;
		}
		final NormalAnnotation treeAnnotation = (NormalAnnotation)into;
		final NormalAnnotation annotation = (NormalAnnotation)from;

		final Optional<MemberValuePair> fromValues = findPair(attribute, annotation.values());
		if (!fromValues.isPresent())
		{
			return;
		}

		final ListRewrite listRewrite = rewrite.getListRewrite(treeAnnotation,
				NormalAnnotation.VALUES_PROPERTY);
		final List<MemberValuePair> values = listRewrite.getRewrittenList();

		// A single value on either side, such as "classes = A.class", counts as an array of one.
		final Optional<ArrayInitializer> toArray = findPair(attribute, values).map(MemberValuePair::getValue)
																			  .map(value -> AstEditor.arrayOf(rewrite, value));
		// The target has no such attribute, so the source pair is copied in whole.
		if (!toArray.isPresent())
		{
			final MemberValuePair pair = fromValues.get();
			listRewrite.insertLast(ASTNode.copySubtree(unit.getAST(), pair), null);
			return;
		}

		final List<Expression> fromArray = AstEditor.valuesOf(fromValues.get().getValue());
		final ArrayInitializer value = toArray.get();

		final ListRewrite arrayRewrite = rewrite.getListRewrite(value,
				ArrayInitializer.EXPRESSIONS_PROPERTY);
		final List<Expression> controllers = arrayRewrite.getRewrittenList();

		// Values that are not class literals of simple types never compare equal, so they are
		// always appended, even if their text is identical to a target value.
		for (final Expression controller : fromArray)
		{
			if (!controllers.stream().anyMatch(to ->
			{
				if (!(controller instanceof TypeLiteral) || !(to instanceof TypeLiteral))
				{
					return false;
				}
				final Type controllerType = ((TypeLiteral)controller).getType();
				final Type toControllerType = ((TypeLiteral)to).getType();

				if (!controllerType.isSimpleType() || !toControllerType.isSimpleType())
				{
					return false;
				}

				final Name controllerName = ((SimpleType)controllerType).getName();
				final Name toControllerName = ((SimpleType)toControllerType).getName();
				return controllerName.getFullyQualifiedName()
									 .equals(toControllerName.getFullyQualifiedName());
			}))
			{
				arrayRewrite.insertLast(ASTNode.copySubtree(unit.getAST(), controller), null);
			}
		}
	}


	/**
	 * Throws CombinerException when both units declare packages with different names.
	 */
	public final void mergeTestCase(final TestCaseFactory source, final String className)
	{
		final ParsedTestCase parsed = source.getTestCase(this.unit, this.rewrite);

        // The conflicting imports returned here are used later to rename references, either in
        // each copied method or in the whole test class when it is appended.
        List<ImportDeclaration> conflicts = CombinerUtil.addImportsAndGetConflicts(this.rewrite,
                                                                                   this.unit,
                                                                                   parsed.getImports(),
                                                                                   null
                                                                                   );

		final PackageDeclaration currentPackage = this.unit.getPackage();
		final PackageDeclaration testPackage = parsed.getPackageDeclaration();

		// A target with no package adopts the test's package; a target that has one must match the
		// test's package by name text; a test with no package leaves the target's package alone.
		if (currentPackage == null && testPackage != null)
		{
			final Name name = testPackage.getName();
			if (name != null)
			{
				final PackageDeclaration newPackage = this.unit.getAST().newPackageDeclaration();
				newPackage.setName((Name)ASTNode.copySubtree(this.unit.getAST(), name));
                PackageDeclaration existingPackage = this.unit.getPackage();
                
                if (existingPackage == null) {
                    this.rewrite.set(this.unit,
                            CompilationUnit.PACKAGE_PROPERTY,
                            newPackage,
                            null);
                } else {
                    this.rewrite.replace(existingPackage, newPackage, null);
                }
			}
		}
		else if (currentPackage != null && testPackage != null)
		{
			if (!currentPackage.getName()
							   .toString()
							   .equals(testPackage.getName().toString()))
			{
				throw new CombinerException(messages.getString("ast_combination_different_packages"));
			}
		}

		final TypeDeclaration testClass = parsed.getTypeDeclaration();
		// Classes are matched by name text only, so the test merges into whichever target type has
		// the same name.
		final Predicate<TypeDeclaration> nameMatches = typedecl -> typedecl.getName()
																		   .toString()
																		   .equals(testClass.getName()
																							.toString());
		// Reads the rewritten list so that a type appended by an earlier merge on this rewrite is
		// also found.
		final List<?> typedecls = this.rewrite.getListRewrite(this.unit,
				CompilationUnit.TYPES_PROPERTY).getRewrittenList();

		final TypeDeclaration targetClass = typedecls.stream()
												   .filter(TypeDeclaration.class::isInstance)
												   .map(TypeDeclaration.class::cast)
												   .filter(nameMatches)
												   .findAny()
												   .orElse(null);

		if (targetClass != null)
		{
			// The stored ordering for className decides where newly inserted methods go among the
			// existing ones.
			final MethodSet canonicalOrdering = methodStore.forMethod(className);
			final List<String> combinedMethods = new ArrayList<>();
			// Prefers the target's package; when the target has none, it uses the test's package,
			// which the step above has just set on the target.
			final PackageDeclaration keyPackage = currentPackage != null ? currentPackage : testPackage;

			for (final MethodDeclaration parsedMethod : testClass.getMethods())
			{
				// Recomputed for each test method so that methods inserted for earlier test
				// methods count when names and positions are chosen.
				final List<MethodDeclaration> existingMethods = ((List<?>)rewrite.getListRewrite(targetClass,
						TypeDeclaration.BODY_DECLARATIONS_PROPERTY)
																	   .getRewrittenList())
																	   .stream()
																	   .filter(MethodDeclaration.class::isInstance)
																	   .map(MethodDeclaration.class::cast)
																	   .collect(Collectors.toList());

				CombinerUtil.renameImportReferences(conflicts, rewrite, parsedMethod);
				Optional<MethodDeclaration> existingMethod = Optional.empty();
				if(mergeExisting)
				{
					// Statements are appended to an existing method only when the incoming method
					// and a same-named existing method both contain nothing but assertions; in any
					// other case the incoming method is added on its own.
					existingMethod = CombinerUtil.containsOnlyAssertions(parsedMethod)
																	? existingMethods.stream()
																					 .filter(m -> m.getName()
																								   .getIdentifier()
																								   .equals(parsedMethod.getName()
																														   .getIdentifier()))
																					 .filter(CombinerUtil::containsOnlyAssertions)
																					 .findFirst()
																					 : Optional.empty();
					if (existingMethod.isPresent())
					{
						CombinerUtil.appendNonEmptyStatements(rewrite, parsedMethod, existingMethod.get());
					}
				}

				// The recorded name uses the target's package (or the test's, which the target then
				// takes) and the test's class, whose name matches the target's.
				if (existingMethod.isPresent())
				{
					combinedMethods.add(qualifiedMethodName(keyPackage,
															testClass,
															existingMethod.get()));
				}
				else
				{
					// The incoming method is checked against existingMethods, which include
					// earlier insertions, before being placed according to canonicalOrdering.
					CombinerUtil.uniquifyMethodName(null, null, parsedMethod, existingMethods);

					CombinerUtil.insertMethodSorted(rewrite,
													null,
													targetClass,
													existingMethods,
													parsedMethod,
													null,
													true,
													canonicalOrdering);
					combinedMethods.add(qualifiedMethodName(keyPackage, testClass, parsedMethod));
				}
			}

			CombinerUtil.copyMissingFields(rewrite, targetClass, testClass);

			// Imports are read after the additions above, so annotationNameFor also sees imports
			// brought in by the test.
			final List<ImportDeclaration> imports = rewrite.getListRewrite(unit,
					CompilationUnit.IMPORTS_PROPERTY).getRewrittenList();
			final String springTestName = annotationNameFor(SpringTestType.WEB_MVC_TEST, imports);
			final String springBootTestName = annotationNameFor(SpringTestType.SPRING_BOOT_TEST,
					imports);
			final String contextTestName = annotationNameFor(SpringTestType.CONTEXT_CONFIGURATION,
					imports);
			// True only when the first name is the SpringBootTest name and the second is the
			// WebMvcTest or ContextConfiguration name; any other pair, including two identical
			// names, gives false here.
			BiPredicate<String, String> mergeable = (a, b) ->
			{
				if ((a.equals(springBootTestName)
						&& b.equals(springTestName))
						|| (a.equals(springBootTestName)
						&& b.equals(contextTestName)))
				{
					return true;
				}
				return false;
			};

			final FrameworkAnnotation webMvcTest = SpringTestRegistry.find(SpringTestType.WEB_MVC_TEST)
																		.orElseThrow(() -> new AssertionError("Spring framework expected to support WebMvcTest"));
			final FrameworkAnnotation configuration = SpringTestRegistry.find(SpringTestType.CONTEXT_CONFIGURATION)
																			.orElseThrow(() -> new AssertionError("Spring framework expected to support ContextConfiguration"));
			// The callback merges same-kind pairs only: two WebMvcTest annotations combine their
			// controllers, two ContextConfiguration annotations combine their classes, and mixed
			// pairs are left as they are. The loop then visits each name returned by
			// mergeAnnotations.
			for (final Name annotationName : CombinerUtil.mergeAnnotations(rewrite,
					targetClass,
					testClass,
					mergeable,
					(from, to) ->
					{
						if (isAnnotationOf(to, webMvcTest) && isAnnotationOf(from, webMvcTest))
						{
							mergeAnnotation("controllers", from, to, unit, rewrite);
						}
						else if (isAnnotationOf(to, configuration) && isAnnotationOf(from, webMvcTest))
						{
							// mixed annotation types: nothing to merge
						}
						else if (isAnnotationOf(to, configuration) && isAnnotationOf(from, configuration))
						{
							mergeAnnotation("classes", from, to, unit, rewrite);
						}
						else if (isAnnotationOf(to, webMvcTest) && isAnnotationOf(from, configuration))
						{
							// mixed annotation types: nothing to merge
						}
					}))
			{

				// For a simple name, the import whose last segment equals that identifier is
				// removed when no statement in any method body of the target class still mentions
				// it. Qualified names are skipped, since they do not rely on an import.
				if (annotationName.isSimpleName())
				{
					final SimpleName name = (SimpleName)annotationName;
					final boolean used = ((List<?>)rewrite.getListRewrite(targetClass,
							TypeDeclaration.BODY_DECLARATIONS_PROPERTY)
												.getRewrittenList())
												.stream()
												.filter(MethodDeclaration.class::isInstance)
												.map(MethodDeclaration.class::cast)
												.anyMatch(method ->
												{
													return rewrite.getListRewrite(method.getBody(),
																				  Block.STATEMENTS_PROPERTY)
																  .getRewrittenList()
																  .stream()
																  .anyMatch(stmt -> IdentifierFinder.contains(name.getIdentifier(),
																		  (ASTNode) stmt));
												});
					if (!used)
					{
						final ListRewrite importRewrite = rewrite.getListRewrite(unit,
								CompilationUnit.IMPORTS_PROPERTY);
						((List<ImportDeclaration>)importRewrite.getRewrittenList())
									 .stream()
									 .filter(importDecl -> ((QualifiedName)importDecl.getName()).getName()
																								.getIdentifier()
																								.equals(name.getIdentifier()))
									 .findAny()
									 .ifPresent(importDecl -> importRewrite.remove(importDecl, null));
					}
				}
			}

			// Keys are added only after the whole class merge has finished, so a merge that throws
			// partway records none.
			this.combinedMethods.addAll(combinedMethods);
		}
		else
		{
			// There is no class with that name, so the test class is appended as a new top-level
			// type and its references to conflicting imports are renamed; no method keys are
			// recorded.
			this.rewrite.getListRewrite(this.unit, CompilationUnit.TYPES_PROPERTY)
						.insertLast(testClass, null);
			CombinerUtil.renameImportReferences(conflicts, this.rewrite, testClass);
		}
	}

	public final Patch<String> getPatch()
	{
		// Diffs all edits recorded so far against the text given to the constructor, so each call
		// reflects every merge made on this object.
		return this.formatter.diffRewrite(this.rewrite, this.initialSource);
	}

	public final String getSource()
	{
		// Renders the same recorded edits as the full resulting text instead of a diff.
		return this.formatter.formatRewrite(this.rewrite, this.initialSource);
	}

	public final List<String> getCombinedMethods()
	{
		// A read-only view over the live list, so keys added by later merges also appear in a view
		// obtained earlier.
		return Collections.unmodifiableList(this.combinedMethods);
	}
}
