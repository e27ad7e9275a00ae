/*
 * Empty class with no members, fields or methods; it holds no state.
 */
package uk.co.beltebex.cipher;

public final class CipherApplication_ComponentTreeDeps {
}
