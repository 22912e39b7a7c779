package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.PhotoPost;
import com.draledor.mocospace.android.entities.User;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

public interface AlbumService {
	/**
	 * Privacy constants run opposite to their declaration order: ordinal() gives 0, 1, 2 for
	 * private, friends, public, while getConstant() gives 3, 2, 1. Code that compares one to the
	 * other will not agree.
	 */
	enum Privacy {
		PRIVACY_PRIVATE(3),

		PRIVACY_FRIENDS(2),

		PRIVACY_PUBLIC(1);

		int constant;

		Privacy(int constant) {
			this.constant = constant;
		}

		public int getConstant() {
			return this.constant;
		}
	}

	public java.util.concurrent.Future<List<com.draledor.mocospace.android.entities.Album>> getPhotoAlbums(int profileId) throws java.io.IOException, java.lang.InterruptedException;

	public java.util.concurrent.Future<com.draledor.mocospace.android.entities.ApiSearchResult<com.draledor.mocospace.android.entities.PhotoPost>> getPhotos(int profileId, int albumId, int offset, int limit) throws java.io.IOException, java.lang.InterruptedException;

	/**
	 * privacy is a bare int here, not a Privacy value. The values this interface's enum defines
	 * are the ones getConstant() returns, 1 to 3.
	 */
	public java.util.concurrent.Future<Object> uploadPhoto(int albumId, java.io.File photo, int privacy, String description, boolean setProfilePhoto) throws java.io.IOException, InterruptedException;

	/**
	 * editPost takes PhotoPost.Privacy, a separate type from this interface's Privacy enum, so the
	 * two cannot be passed in place of each other.
	 */
	public Future<PhotoPost> editPost(boolean photoPost, int postId, String title, PhotoPost.Privacy privacy, String description, int defaultFolderId, String delimitedTags) throws IOException, InterruptedException;

	public Future<PhotoPost> rotatePhoto(int photoId, boolean counterClockWise) throws IOException, InterruptedException;

	/**
	 * Declares no checked exceptions, unlike its neighbours, so I/O failure cannot reach the
	 * caller as IOException from this call.
	 */
	public Future<User> setAsProfilePic(int photoId);

	public Future<Object> deletePhoto(int photoId) throws IOException, InterruptedException;

	public Future<ApiSearchResult<com.draledor.mocospace.android.entities.PostComment>> getPostComments(boolean isPhoto, int postId, int profileId, int offset, int limit) throws java.io.IOException, InterruptedException;

	public Future<Object> composeComment(boolean isPhoto, int postId, int profileId, String text) throws java.io.IOException, InterruptedException;

	public Future<Object> deleteComment(boolean isPhoto, int commentId, int entityId, int reasonCode) throws IOException, InterruptedException;

	public Future<Object> ratePost(boolean isPhoto, int commentId, int entityId, int rating) throws java.io.IOException, InterruptedException;

	/**
	 * Returns void with no Future, so callers cannot wait on or observe the outcome; the same
	 * holds for reportPhoto.
	 */
	public void incrementAlbumViewCount(boolean isPhoto, int postId, int profileId);

	public void reportPhoto(int commentId, int entityId, String reason, String additionalInfo);
}
