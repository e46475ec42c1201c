/*
 * Holds the text templates the transaction manager reports: failed commit, prepare or rollback,
 * the wrong state, and starting a transaction when none exists or one already does. Most templates
 * open with the manager's name in {0}. getLogger returns the java.util.logging Logger named after
 * a class.
 */
package com.selsaren.logging;

import com.ixdaro.annotations.InternalApi;

import java.util.logging.Logger;

@InternalApi(since = "6.0.5")
public class MessagesTransactions {

    /**
     * {0} is the transaction number, printed right after the # sign.
     */
    public static final String EXC_COMMIT_TRANSACTION = "The commit of transaction #{0} has failed.";
    public static final String EXC_TRANSACTION_STATE = "The transaction operation cannot be performed in the current state: {0}.";
    public static final String EXC_TRANSACTION = "[Transaction manager: {0}]"
            + " The transaction manager has encountered an unexpected behavior while processing the transaction: {1}.";
    public static final String EXC_TRANSACTION_NOT_STARTED = "[Transaction manager: {0}]"
            + " ERROR: You must start a transaction  before doing any action.";
    public static final String EXC_TRANSACTION_UNSUCCESSFULLY_STARTED = "[Transaction manager: {0}]"
            + " The transaction couldn't be started because of an underlying exception.";
    public static final String EXC_TRANSACTION_ALREADY_EXISTS = "[Transaction manager: {0}]"
            + " Cannot start transaction because a transaction already exists. You must first commit or rollback the current transaction.";
    /**
     * The text tells the caller that after a failed prepare the transaction is still open and must
     * be rolled back.
     */
    public static final String EXC_TRANSACTION_PREPARE = "[Transaction manager: {0}]"
            + " Prepare commit operation failed because an exception has been raised.\\n You must now rollback the transaction.";

    public static final String EXC_TRANSACTION_COMMIT_NO_DATABASE = "[Transaction manager: {0}]"
            + " The ActivePivot Schema transaction is being committed without a database version being provided.";

    public static final String EXC_TRANSACTION_COMMIT = "[Transaction manager: {0}]"
            + " FATAL ERROR raised -> An exception was raised during the commit.\\n The component was possibly left in an inconsistent state.";

    public static final String EXC_TRANSACTION_ROLLBACK = "[Transaction manager: {0}]"
            + " FATAL ERROR raised -> An exception was raised during the rollback.\\n The component was possibly left in an inconsistent state.";

    /**
     * {1} is the transaction number and {2} the epoch; the text reports that zero pivots were
     * found at commit.
     */
    public static final String WARN_NO_PIVOT = "[Schema {0}]: Found 0 ActivePivot when committing transaction #{1} for epoch {2}";

    /** Creates a logger for a class. */
    public static Logger getLogger(Class<?> clazz){
        // Looks up the logger by the class's full name.
        return Logger.getLogger(clazz.getName());
    }
}
