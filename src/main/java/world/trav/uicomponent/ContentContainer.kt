/*
 * Cross-fades between one declared child and an inflated loading view. After inflation the loading
 * view is added beneath the child, which is hidden; displayLoading and displayContent then fade
 * one view in from zero alpha while fading the other out, setting it to GONE when that fade ends.
 * Both need onFinishInflate to have run, since the content view is assigned there.
 */
package world.trav.uicomponent

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import cc.jalralix.trav.R

class ContentContainer(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

	private var loadingView: View = View.inflate(context, R.layout.loading_view, null)
	private val shortAnimationDuration : Int = context.resources.getInteger(android.R.integer.config_shortAnimTime)
	private lateinit var contentView : View

	override fun onFinishInflate() {
		super.onFinishInflate()

		if (childCount != 1) {
			throw IllegalStateException("ContentContainer can have only 1 child")
		} else {
			// Inserting at index 0 draws the loading view beneath the content and moves the
			// declared child to index 1.
			addView(loadingView, 0)
			contentView = getChildAt(1)
			contentView.visibility = View.GONE
		}
	}

	fun displayLoading() {
		loadingView.alpha = 0f
		loadingView.visibility = View.VISIBLE
		loadingView.animate().alpha(1f).setDuration(shortAnimationDuration.toLong()).setListener(null)
		contentView.animate().alpha(0f).setDuration(shortAnimationDuration.toLong()).setListener(object : AnimatorListenerAdapter() {
			override fun onAnimationEnd(animation: Animator) {
				contentView.visibility = View.GONE
			}
		})
	}

	fun displayContent() {
		contentView.alpha = 0f
		contentView.visibility = View.VISIBLE
		contentView.animate().alpha(1f).setDuration(shortAnimationDuration.toLong()).setListener(null)
		loadingView.animate().alpha(0f).setDuration(shortAnimationDuration.toLong()).setListener(object : AnimatorListenerAdapter() {
			override fun onAnimationEnd(animation: Animator) {
				loadingView.visibility = View.GONE
			}
		})
	}

}
