/*
 * Declares the asynchronous album and photo operations for a user: listing albums and paged
 * photos, uploading, editing, rotating and deleting photos, and listing, writing, deleting and
 * rating comments on posts. Most methods return a Future and declare IOException and
 * InterruptedException. incrementAlbumViewCount and reportPhoto return nothing and declare no
 * checked exceptions.
 */
package com.draledor.mocospace.android.api.service;

import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.PhotoPost;
import com.draledor.mocospace.android.entities.User;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Future;

public interface AlbumService {
	/**
	 * Maps each privacy level to an int through getConstant: private is 3, friends is 2 and public
	 * is 1. editPost takes PhotoPost.Privacy, not this enum.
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

	public java.util.concurrent.Future<List<com.draledor.mocospace.android.entities.Album>> getPhotoAlbums(int userId) throws java.io.IOException, java.lang.InterruptedException;

	public java.util.concurrent.Future<com.draledor.mocospace.android.entities.ApiSearchResult<com.draledor.mocospace.android.entities.PhotoPost>> getPhotos(int userId, int albumId, int limit, int page) throws java.io.IOException, java.lang.InterruptedException;

	/**
	 * Takes both an album id and an album name, plus a job id and a flag that also makes the
	 * upload the profile picture.
	 */
	public java.util.concurrent.Future<Object> uploadPhoto(int jobId, java.io.File imageFile, int albumId, String albumName, boolean setProfilePic) throws java.io.IOException, InterruptedException;

	/**
	 * isPhoto also appears on the comment and rating methods below, so one signature serves both
	 * photo and non-photo posts.
	 */
	public Future<PhotoPost> editPost(boolean isPhoto, int postId, String caption, PhotoPost.Privacy privacy, String tags, int position, String albumName) throws IOException, InterruptedException;

	public Future<PhotoPost> rotatePhoto(int postId, boolean clockwise) throws IOException, InterruptedException;

	/**
	 * Declares no checked exceptions, unlike rotatePhoto and deletePhoto.
	 */
	public Future<User> setAsProfilePic(int postId);

	public Future<Object> deletePhoto(int photoId) throws IOException, InterruptedException;

	public Future<ApiSearchResult<com.draledor.mocospace.android.entities.PostComment>> getPostComments(boolean isPhoto, int postId, int authorUserId, int limit, int page) throws java.io.IOException, InterruptedException;

	public Future<Object> composeComment(boolean isPhoto, int postId, int authorUserId, String message) throws java.io.IOException, InterruptedException;

	public Future<Object> deleteComment(boolean isPhoto, int commentId, int postId, int authorUserId) throws IOException, InterruptedException;

	public Future<Object> ratePost(boolean isPhoto, int rating, int postId, int authorUserId) throws java.io.IOException, InterruptedException;

	public void incrementAlbumViewCount(boolean isPhoto, int postId, int authorUserId);

	/**
	 * Argument order is author id, photo id, reason, comment; UserService.reportUser puts comment
	 * before reason.
	 */
	public void reportPhoto(int photoAuthorId, int photoId, String reason, String comment);
}
