/*
 * Declares an empty class with no fields or methods.
 */
package com.cytebex.datalayer.commands.clients;

public class IQWalletListCmd {
}
