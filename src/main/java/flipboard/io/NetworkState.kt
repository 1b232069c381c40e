package flipboard.io

/**
 * The network state that [NetworkManager.observeState] posts: connected (with whether it is wifi) or not.
 */
sealed class NetworkState

class ConnectedState(val wifi: Boolean) : NetworkState()

class DisconnectedState : NetworkState()
