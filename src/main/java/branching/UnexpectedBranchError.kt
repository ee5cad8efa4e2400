package branching

/** A branch that the code holds unreachable was taken. */
class UnexpectedBranchError(code: Int) : Error("Unexpected branch " + code)
