package app.user

/** The other user of a chat room: Firebase uid, server uid (suid), nickname and avatar file name. */
class ChatUser(
    val firebaseUid: String,
    val uid: String,
    val nickname: String,
    val avatar: String
)
