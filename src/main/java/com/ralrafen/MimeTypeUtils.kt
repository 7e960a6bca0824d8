/*
 * Classifies MIME type strings as static image, GIF, image or video, and tests content Uris
 * against extension sets. Each type check lowercases the input through normalize and asks whether
 * a known MimeType's name starts with it, so the match runs from the known name toward the input.
 * matchesExtensions first compares the extension that MimeTypeMap derives from the resolver's
 * type, then falls back to the suffix of the file path from PathUtils.
 */
package com.ralrafen

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.webkit.MimeTypeMap
import androidx.collection.ArraySet
import com.ralrafen.util.PathUtils
import java.util.EnumSet
import java.util.Locale

class MimeTypeUtils {


	companion object {
		/**
		 * Create a MimeType Set by given mimeType suffix.
		 * <br></br>
		 * eg, png, jpg,...
		 *
		 * @param suffixes extension suffix
		 * @return a MimeType Set
		 */
		fun createSet(vararg suffixes: String): ArraySet<String> {
			// Duplicates collapse: createSet("png", "png", "jpg") yields two entries.
			return ArraySet(setOf(*suffixes))
		}

		private fun isStaticImage(mimeType: String?): Boolean {
			// startsWith("") is true for every name, so null or empty input returns true here;
			// isImage rejects empty input before calling this.
			return MimeType.JPEG.mimeTypeName.startsWith(normalize(mimeType))
					|| MimeType.JPG.mimeTypeName.startsWith(normalize(mimeType))
					|| MimeType.PNG.mimeTypeName.startsWith(normalize(mimeType))
					|| MimeType.BMP.mimeTypeName.startsWith(normalize(mimeType))


		}
		



		fun isGif(mimeType: String): Boolean {
			return !TextUtils.isEmpty(mimeType) && MimeType.GIF.mimeTypeName.startsWith(normalize(mimeType))
		}

		fun isImage(mimeType: String?): Boolean {
			// Empty or null input returns false before any comparison; otherwise static types, GIF
			// or WEBP each qualify.
			return !TextUtils.isEmpty(mimeType) && (isStaticImage(mimeType) || MimeType.GIF.mimeTypeName.startsWith(normalize(mimeType)) ||
					MimeType.WEBP.mimeTypeName.startsWith(normalize(mimeType)))
		}

		fun isVideo(mimeType: String): Boolean {
			return !TextUtils.isEmpty(mimeType) && (MimeType.MPEG.mimeTypeName.startsWith(normalize(mimeType))
				|| MimeType.MP4.mimeTypeName.startsWith(normalize(mimeType))
				|| MimeType.QUICKTIME.mimeTypeName.startsWith(normalize(mimeType))
				|| MimeType.THREEGPP.mimeTypeName.startsWith(normalize(mimeType))
				|| MimeType.THREEGPP2.mimeTypeName.startsWith(normalize(mimeType))
				|| MimeType.MKV.mimeTypeName.startsWith(normalize(mimeType))
				|| MimeType.WEBM.mimeTypeName.startsWith(normalize(mimeType))
				|| MimeType.TS.mimeTypeName.startsWith(normalize(mimeType))
				|| MimeType.AVI.mimeTypeName.startsWith(normalize(mimeType)))

		}

		fun getImageTypes(): EnumSet<MimeType> {
			// EnumSet.of builds a new mutable set on each call, so callers may change it without
			// affecting later calls.
			return EnumSet.of(
				MimeType.JPEG,
				MimeType.JPG,
				MimeType.PNG,
				MimeType.GIF,
				MimeType.BMP,
				MimeType.WEBP
			)
		}

		fun getVideoTypes(): EnumSet<MimeType> {
			return EnumSet.of(
				MimeType.MPEG,
				MimeType.MP4,
				MimeType.QUICKTIME,
				MimeType.THREEGPP,
				MimeType.THREEGPP2,
				MimeType.MKV,
				MimeType.WEBM,
				MimeType.TS,
				MimeType.AVI
			)
		}

		/**
		 * Lower-cases the given value with the default locale; null becomes an empty string.
		 */
		private fun normalize(mimeType: String?): String {
			return if (null != mimeType) {
				mimeType.lowercase(Locale.getDefault())
			} else ""
		}

		fun matchesExtensions(context: Context, uri: Uri?, mExtensions: Set<String>): Boolean {
			val singleton = MimeTypeMap.getSingleton()
			// A null Uri returns false at once; otherwise fileExtension may be null when the type
			// has no known extension, which leaves the path suffix to decide.
			val fileExtension =
				if (uri == null) return false else singleton.getExtensionFromMimeType(
					context.contentResolver.getType(
						uri
					)
				)
			var pathLoaded = false
			var pathLowerCase: String? = null
			for (mExtension in mExtensions) {
				if (mExtension == fileExtension) {
					return true
				}
				// resolve the file path only once, on the first extension that misses
				if (!pathLoaded) {
					pathLowerCase = PathUtils.getPath(context, uri)
					// The path is lowercased with Locale.US, but extensions are compared as given,
					// so entries in mExtensions must be lowercase to match the path.
					if (!TextUtils.isEmpty(pathLowerCase)) {
						pathLowerCase = pathLowerCase?.lowercase(Locale.US)
					}
					pathLoaded = true
				}
				// The suffix test adds no dot, so extension "jpg" matches both "a.jpg" and "ajpg".
				if (pathLowerCase != null && pathLowerCase.endsWith(mExtension)) {
					return true
				}
			}
			return false
		}
	}


}
