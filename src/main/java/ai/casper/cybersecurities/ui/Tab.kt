/*
 * Five tabs, each pairing a display label with a drawable resource id; ACCOUNT is labelled YOU and
 * SETTINGS is labelled MENU.
 */
package ai.casper.cybersecurities.ui

import ai.casper.cybersecurities.R

enum class Tab(val label: String, val icon: Int) {
    HOME("HOME", R.drawable.ic_house),
    KEYS("KEYS", R.drawable.ic_key_round),
    AGENT("AGENT", R.drawable.ic_lock),
    ACCOUNT("YOU", R.drawable.ic_circle_user_round),
    SETTINGS("MENU", R.drawable.ic_menu),
}
