package financial.atomic.muppet.internal

import financial.atomic.muppet.Page
import financial.atomic.muppet.impl.OperationFailure

/**
 * Reports a script that threw.
 */
internal suspend fun EvaluateFailedTask(page: Page): Unit =
    run { page.emitOperationFailure(OperationFailure(OperationFailure.Operation.evaluate, OperationFailure.Kind.script)) }
