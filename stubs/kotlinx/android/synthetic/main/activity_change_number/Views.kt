// Stand-in for the kotlin-android-extensions view accessors (that compiler plugin is gone): each is
// findViewById of the id of the same name.
package kotlinx.android.synthetic.main.activity_change_number

import android.app.Activity
import com.oblevik.oil.register.R

val Activity.back: android.widget.LinearLayout get() = findViewById(R.id.back)
val Activity.rb_one: android.widget.RadioButton get() = findViewById(R.id.rb_one)
val Activity.rb_two: android.widget.RadioButton get() = findViewById(R.id.rb_two)
val Activity.rg: android.widget.RadioGroup get() = findViewById(R.id.rg)
val Activity.tv_ff: android.widget.TextView get() = findViewById(R.id.tv_ff)
val Activity.tv_fjh: android.widget.TextView get() = findViewById(R.id.tv_fjh)
val Activity.tv_fx: android.widget.TextView get() = findViewById(R.id.tv_fx)
val Activity.tv_hjfy: android.widget.TextView get() = findViewById(R.id.tv_hjfy)
val Activity.tv_ldrq: android.widget.TextView get() = findViewById(R.id.tv_ldrq)
val Activity.tv_sub: android.widget.TextView get() = findViewById(R.id.tv_sub)
val Activity.tv_yj: android.widget.TextView get() = findViewById(R.id.tv_yj)
