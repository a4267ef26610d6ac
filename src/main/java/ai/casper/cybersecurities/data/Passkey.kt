package ai.casper.cybersecurities.data

/** A stored passkey: public credential data only. */
data class Passkey(
    val id: String,
    val appName: String,
    val username: String,
    val createdAt: Long,
    val publicKeyB64: String,
    val hardwareBacked: Boolean,
) {
    /** PasskeyManager makes every key on secp256r1. */
    val curve: String get() = "P-256"
}
