// Stand-in for the kotlin-android-extensions view accessors (that compiler plugin is gone): each is
// findViewById of the id of the same name.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import com.oblevik.oil.register.R

val Activity.banners: com.youth.banner.Banner get() = findViewById(R.id.banners)
val Activity.sb_door: com.oblevik.oil.register.utils.ScaleButton get() = findViewById(R.id.sb_door)
val Activity.sb_yyr: com.oblevik.oil.register.utils.ScaleButton get() = findViewById(R.id.sb_yyr)
val Activity.sb_wyy: com.oblevik.oil.register.utils.ScaleButton get() = findViewById(R.id.sb_wyy)
val Activity.sb_xz: com.oblevik.oil.register.utils.ScaleButton get() = findViewById(R.id.sb_xz)
val Activity.sb_kp: com.oblevik.oil.register.utils.ScaleButton get() = findViewById(R.id.sb_kp)
val Activity.sb_tf: com.oblevik.oil.register.utils.ScaleButton get() = findViewById(R.id.sb_tf)
val Activity.tv_sweep: android.widget.TextView get() = findViewById(R.id.tv_sweep)
