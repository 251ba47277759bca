package app.chat

/** Whether each side of a chat room has the other in its friend list (see ChatRoomManager.checkRoomState). */
enum class RoomState {
    ABLE,
    NOT_YET,
    NEED_ADD_FRIEND,
    NEED_ADD_ME;

    /**
     * Gives the argument's name; the receiver itself is not read.
     */
    fun getStateName(state: RoomState): String = state.name
}
