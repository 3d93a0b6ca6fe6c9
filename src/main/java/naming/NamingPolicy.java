package naming;

/**
 * Defines possible naming policies.
 */
public enum NamingPolicy {
	/**
	 * Declaration order fixes ordinal() and values(), so reordering changes both.
	 */
	NO_POLICY,
	IDENTITY,
	CAMEL_CASE,
	PASCAL_CASE,
	LOWER_CASE_WITH_UNDERSCORES;
}
