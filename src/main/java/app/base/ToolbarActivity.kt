package app.base

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * An activity with a toolbar.
 */
open class ToolbarActivity : AppCompatActivity() {
    val toolbar: Toolbar by lazy { Toolbar(this) }
}
