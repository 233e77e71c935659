// Stand-in for the patched uk.co.senab.photoview.PhotoView the app calls (no release has
// setImageResource(int, boolean) or UpdateScale()): an ImageView zoomed by the served library's
// PhotoViewAttacher (com.github.chrisbanes.photoview:library:1.2.4).
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike the library's PhotoView, setScaleType and the one-argument setImageResource bypass the
 * attacher here.
 */
public class PhotoView extends ImageView {

	private final PhotoViewAttacher attacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		attacher = new PhotoViewAttacher(this);
	}

	// Nouvelle image : l'attacher la recadre (le constructeur d'ImageView peut appeler ceci
	// avant que l'attacher existe)
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (attacher != null)
			attacher.update();
	}

	// icone = true : image d'attente ou d'erreur, centrée à sa taille au lieu d'être étirée
	// sur toute la page ; false : image ajustée à la vue comme une photo
	public void setImageResource(int resId, boolean icone) {
		super.setImageResource(resId);
		attacher.setScaleType(icone ? ScaleType.CENTER : ScaleType.FIT_CENTER);
		attacher.update();
	}

	// Avant une vraie photo : retour à l'ajustement à la vue et zoom remis à zéro
	public void UpdateScale() {
		attacher.setScaleType(ScaleType.FIT_CENTER);
		attacher.update();
	}
}
