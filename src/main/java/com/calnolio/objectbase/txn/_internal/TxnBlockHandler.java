package com.calnolio.objectbase.txn._internal;

import static com.calnolio.objectbase.ObjectbaseStates.BlockState.BLOCK_ALL;
import static com.calnolio.objectbase.ObjectbaseStates.BlockState.BLOCK_WRITE;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseStates.BlockState;
import com.calnolio.objectbase._internal.AbstractObjectbase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class TxnBlockHandler {

    private TxnBlockHandler() {
        // Throws so that even reflective instantiation fails.
        throw new IllegalStateException("utility class");
    }

    /**
     * Sets the {@link BlockState#BLOCK_WRITE} state and returns an exception describing the error. If the state could not
     * be set, the message only names the objectbase.
     *
     * @param obx       Objectbase for which further write transactions shall be blocked.
     * @param exception the cause, may be null
     * @return the exception to report
     */
    @NotNull
    public static ObjectbaseException blockFurtherWriteTransactions(@NotNull final AbstractObjectbase obx,
                                                                    @Nullable final Exception exception) {
        return createBlockException(obx, exception,
                                    BLOCK_WRITE, "Error for " + obx + ". Further write transactions got blocked!");
    }

    /**
     * Sets the {@link BlockState#BLOCK_ALL} state and returns an exception describing the error. If the state could not
     * be set, the message only names the objectbase.
     *
     * @param obx       Objectbase for which further transactions shall be blocked.
     * @param exception the cause, may be null
     * @return the exception to report
     */
    @NotNull
    static ObjectbaseException blockAllTransactions(@NotNull final AbstractObjectbase obx,
                                                    @Nullable final Exception exception) {
        return createBlockException(obx, exception, BLOCK_ALL, "Error for " + obx + ". Further transactions got blocked!");
    }

    @NotNull
    private static ObjectbaseException createBlockException(@NotNull final AbstractObjectbase obx,
                                                            @Nullable final Exception exception,
                                                            @NotNull final BlockState blockState,
                                                            @NotNull final String errorMsg) {
        String msg;
        // The longer message, which says transactions got blocked, is used only when the block
        // state was really set.
        if (trySetBlockState(obx, blockState)) {
            msg = errorMsg;
        } else {
            msg = "Error for " + obx;
        }

        // Only the given cause, possibly null, is attached. A failure from setBlockState is logged
        // but not chained.
        return new ObjectbaseException(msg, obx, exception);
    }

    private static boolean trySetBlockState(@NotNull final AbstractObjectbase obx,
                                            @NotNull final BlockState blockState) {
        try {
            obx.setBlockState(blockState);
        } catch (final ObjectbaseException e) {
            // Logged as fatal because the objectbase is now in error but could not be blocked.
            AbstractObjectbase.LOGGER.fatal(e);
            return false;
        }

        return true;
    }
}
