// Stand-in for the kotlin-android-extensions view accessors (that compiler plugin is gone): each is
// findViewById of the id of the same name.
package kotlinx.android.synthetic.main.activity_invoice

import android.app.Activity
import com.oblevik.oil.register.R

val Activity.ll_back: android.widget.LinearLayout get() = findViewById(R.id.ll_back)
val Activity.rv_list: androidx.recyclerview.widget.RecyclerView get() = findViewById(R.id.rv_list)
val Activity.tv_num: android.widget.TextView get() = findViewById(R.id.tv_num)
