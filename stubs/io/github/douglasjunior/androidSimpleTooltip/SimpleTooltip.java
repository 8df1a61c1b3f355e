// Stand-in for android-simple-tooltip (io.github.douglasjunior.androidSimpleTooltip), which no registry
// serves. The project only declares a field of this type and never builds or shows one, so the class
// has no members.
package io.github.douglasjunior.androidSimpleTooltip;

public class SimpleTooltip {
}
