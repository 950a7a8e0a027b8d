// Stand-in for the kotlin-android-extensions view accessors (that compiler plugin is gone): each is
// findViewById of the id of the same name.
package kotlinx.android.synthetic.main.activity_payment

import android.app.Activity
import com.oblevik.oil.register.R

val Activity.back: android.widget.LinearLayout get() = findViewById(R.id.back)
val Activity.ll_wx: android.widget.LinearLayout get() = findViewById(R.id.ll_wx)
val Activity.ll_zfb: android.widget.LinearLayout get() = findViewById(R.id.ll_zfb)
val Activity.tv_fjh: android.widget.TextView get() = findViewById(R.id.tv_fjh)
val Activity.tv_fx: android.widget.TextView get() = findViewById(R.id.tv_fx)
val Activity.tv_ldrq: android.widget.TextView get() = findViewById(R.id.tv_ldrq)
val Activity.tv_yj: android.widget.TextView get() = findViewById(R.id.tv_yj)
val Activity.tv_yjs: android.widget.TextView get() = findViewById(R.id.tv_yjs)
