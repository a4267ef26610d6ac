package ai.casper.cybersecurities

import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity

/** Single-activity host. */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContent, so the window is edge-to-edge before any
        // content is drawn.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { CasperRoot() }
    }
}
