package userModel;

import seed.minerva.DoubleImpl;

/** A node type of a user's own package, outside the library's */
public class UserValue extends DoubleImpl {
}
