package com.calnolio.objectbase.txn;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for code to run in a {@link ManagedTxn}.
 *
 * @apiNote A persistent result is handed on as a deep clone, unless the access is a {@link DoNotCloneResult}.
 *
 * @param <E> the result of the operation
 */
@EnhancedBySuperJava
public interface ObjectbaseAccess<E> extends ObjectbaseOperation {

	/**
	 * Executes the operation.
	 *
	 * @return operation return value, zero to one, cloned as the API note says
	 * @throws Exception
	 */
	@Nullable
	E execute() throws Exception;

	@EnhancedBySuperJava
	interface DoNotCloneResult<E> extends ObjectbaseAccess<E> {
		static <T> DoNotCloneResult<T> of(@NotNull ObjectbaseAccess<T> access) {
			// The wrapper forwards every call to access.execute. Only the type changes, marking
			// the result to be handed on without cloning.
			return access::execute;
		}
	}

}
