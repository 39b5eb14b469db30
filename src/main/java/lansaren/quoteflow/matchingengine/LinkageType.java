/*
 * Kind of link an order holds; linkWithOrder pairs only orders of the same kind.
 */
package lansaren.quoteflow.matchingengine;

enum LinkageType {
    NO_LINKAGE,OUO_LINKAGE,OSO_LINKAGE,OSO_AND_OUO_LINKAGE
}
