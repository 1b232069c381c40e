package errors

import np.h_2
import yr.o0_2

/**
 * Capability marker for server-sent events.
 */

data object SSECapability : h_2<o0_2>
