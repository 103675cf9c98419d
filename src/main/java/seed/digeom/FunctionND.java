package seed.digeom;

/**
 * A real function of N real arguments.
 */
public abstract class FunctionND extends Function {
}
