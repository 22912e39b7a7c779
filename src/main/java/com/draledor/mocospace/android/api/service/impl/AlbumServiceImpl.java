/*
 * Builds one request job per album or photo operation and hands it to
 * ConnectionServiceImpl.makeServiceRequest, which returns a Future the caller waits on. Each job
 * names a server endpoint, an optional result class and named parameters. Read calls go out as
 * plain requests, while calls that change data mark the job as POST first. Reporting a photo and
 * counting a view run on a background task instead: they wait a bounded time for the Future and
 * return nothing to the caller. The only state is the single shared instance, reached through
 * getInstance.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.api.service.AlbumService;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.Album;
import com.draledor.mocospace.android.entities.ApiSearchResult;
import com.draledor.mocospace.android.entities.Pair;
import com.draledor.mocospace.android.entities.PhotoPost;
import com.draledor.mocospace.android.entities.PostComment;
import com.draledor.mocospace.android.entities.User;
import com.draledor.mocospace.android.exceptions.ApiServiceException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

/**
 * Wraps up all album-related web services.
 */
public class AlbumServiceImpl implements AlbumService {
    /**
     * Private, so the only instance is the one held in the static field below.
     */
    private AlbumServiceImpl() {
    }


    /**
     * Created when the class is initialised, so every getInstance call returns this same object.
     */
    private static final AlbumService instance = new AlbumServiceImpl();


    /**
     * @return the shared {@link AlbumService}
     */
    public static AlbumService getInstance() {
        return instance;
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#getPhotoAlbums(int)
     */
    @Override
    public Future<List<Album>> getPhotoAlbums(int userId) throws IOException, InterruptedException {
        // Album.class names the element type, and the collection flag set next matches the
        // List<Album> return type rather than a single album.
        RequestJob requestJob = new RequestJob("/servlet/api/album/getPhotoAlbums.do", Album.class, new Pair<String, Object>("userId", userId));
        requestJob.setResultIsCollection(true);
        return ConnectionServiceImpl.makeServiceRequest(requestJob);
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#getPhotos(int, int, int, int)
     */
    @Override
    public Future<ApiSearchResult<PhotoPost>> getPhotos(int userId, int albumId, int limit, int page) throws IOException, InterruptedException {
        // Sent without setIsPost, unlike the data-changing calls below, and limit and page are
        // forwarded unchanged. The job carries only the raw ApiSearchResult class; the PhotoPost
        // element type appears only in the returned Future's declared type.
        return ConnectionServiceImpl.makeServiceRequest(new RequestJob("/servlet/api/album/getPhotos.do", ApiSearchResult.class, new Pair<String, Object>(
            "userId", userId), new Pair<String, Object>("albumId", albumId), new Pair<String, Object>("limit", limit), new Pair<String, Object>("page",
            page)));
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#uploadPhoto(int, java.io.File, int, java.lang.String, boolean)
     */
    @Override
    public Future<Object> uploadPhoto(int jobId, final File imageFile, int albumId, final String albumName, final boolean setProfilePic) throws IOException,
            InterruptedException {
        // The File object itself is the value of the image parameter, next to the album id, album
        // name and profile-picture flag. The null result class fits the Future<Object> return
        // type.
        RequestJob requestJob = new RequestJob("/servlet/api/album/uploadPhoto.do", null, new Pair<String, Object>("image", imageFile), new Pair<String, Object>(
            "albumId", albumId), new Pair<String, Object>("albumName", albumName), new Pair<String, Object>("setProfilePic", setProfilePic));
        requestJob.setIsPost(true);
        // The caller's jobId is attached to this job; no other method in this class sets one.
        requestJob.setJobId(jobId);
        return ConnectionServiceImpl.makeServiceRequest(requestJob);
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#reportPhoto(int, int, java.lang.String, java.lang.String)
     */
    @Override
    public void reportPhoto(final int photoAuthorId, final int photoId, final String reason, final String comment) {
        // The request runs on a task handed to the application's execute method, so this method
        // returns at once and the caller never sees the outcome.
        MocoApplication.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The job is built inside run, on the background task, not on the caller's
                    // thread.
                    RequestJob requestJob = new RequestJob("/servlet/api/album/reportPhoto.do", null, new Pair<String, Object>("photoAuthorId", photoAuthorId),
                        new Pair<String, Object>("photoId", photoId), new Pair<String, Object>("reason", reason), new Pair<String, Object>("comment", comment));
                    requestJob.setIsPost(true);
                    // Waits at most TIME_OUT units of ConnectionServiceImpl.timeUnit, so the background
                    // task always ends even if the request hangs.
                    ConnectionServiceImpl.makeServiceRequest(requestJob).get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit);
                } catch (final InterruptedException ie) {
                } catch (final ExecutionException ee) {
                    // A failure caused by IOException is dropped silently, and any other cause is
                    // rethrown from the background task wrapped in ApiServiceException.
                    // Interruption and timeout are both swallowed, so the report is simply
                    // abandoned.
                    if (!(ee.getCause() instanceof IOException)) {
                        throw new ApiServiceException(ee.getCause());
                    }
                } catch (final TimeoutException tm) {// ignore
                }
            }
        });
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#incrementAlbumViewCount(boolean, int, int)
     */
    @Override
    public void incrementAlbumViewCount(final boolean isPhoto, final int postId, final int authorUserId) {
        // Same fire-and-forget shape as reportPhoto: the caller returns immediately and the
        // outcome is handled only on the background task.
        MocoApplication.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestJob requestJob = new RequestJob("/servlet/api/album/incrementAlbumViewCount.do", null, new Pair<String, Object>("isPhoto", isPhoto),
                        new Pair<String, Object>("postId", postId), new Pair<String, Object>("authorUserId", authorUserId));
                    requestJob.setIsPost(true);
                    ConnectionServiceImpl.makeServiceRequest(requestJob).get(ConnectionServiceImpl.TIME_OUT, ConnectionServiceImpl.timeUnit);
                } catch (final InterruptedException ie) {
                } catch (final ExecutionException ee) {
                    // Unlike reportPhoto, a failure that is not an IOException is sent to
                    // ExceptionReportingServiceImpl with the post id and logged-in user id in the
                    // message, instead of being thrown. IOException causes, interrupts and
                    // timeouts pass silently.
                    if (!(ee.getCause() instanceof IOException)) {
                        ExceptionReportingServiceImpl.getInstance().reportError(
                            "Error incrementing photo view count for photo: " + postId + " and logged in user: " + MocoApplication.getLoggedInUserId(), ee);
                    }
                } catch (final TimeoutException tm) {// ignore
                }
            }
        });
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#composeComment(boolean, int, int, java.lang.String)
     */
    @Override
    public Future<Object> composeComment(boolean isPhoto, int postId, int authorUserId, String message) throws IOException, InterruptedException {
        // The flag, post id, author id and message text become named parameters of a POST, and the
        // null result class fits the Future<Object> return.
        final RequestJob requestJob = new RequestJob("/servlet/api/album/composeComment.do", null, new Pair<String, Object>("isPhoto", isPhoto), new Pair<String, Object>(
            "postId", postId), new Pair<String, Object>("authorUserId", authorUserId), new Pair<String, Object>("message", message));
        requestJob.setIsPost(true);
        return ConnectionServiceImpl.makeServiceRequest(requestJob);
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#deleteComment(boolean, int, int, int)
     */
    @Override
    public Future<Object> deleteComment(boolean isPhoto, int commentId, int postId, int authorUserId) throws IOException, InterruptedException {
        // Takes the same isPhoto, postId and authorUserId trio as composeComment, plus the id of
        // the comment to remove.
        final RequestJob requestJob = new RequestJob("/servlet/api/album/deleteComment.do", null, new Pair<String, Object>("isPhoto", isPhoto), new Pair<String, Object>(
            "postId", postId), new Pair<String, Object>("authorUserId", authorUserId), new Pair<String, Object>("commentId", commentId));
        requestJob.setIsPost(true);
        return ConnectionServiceImpl.makeServiceRequest(requestJob);
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#deletePhoto(int)
     */
    @Override
    public Future<Object> deletePhoto(int photoId) throws IOException, InterruptedException {
        final RequestJob requestJob = new RequestJob("/servlet/api/album/deletePhoto.do", null, new Pair<String, Object>("photoId", photoId));
        requestJob.setIsPost(true);
        return ConnectionServiceImpl.makeServiceRequest(requestJob);
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#editPost(boolean, int, java.lang.String, com.draledor.mocospace.android.entities.PhotoPost.Privacy,
     * java.lang.String, int, java.lang.String)
     */
    @Override
    public Future<PhotoPost> editPost(boolean isPhoto, int postId, String caption, PhotoPost.Privacy privacy, String tags, int position, String albumName) throws IOException,
            InterruptedException {
        // privacy is sent as its toString() text, so a null privacy throws NullPointerException
        // here before any request is made. The response is typed as PhotoPost.
        final RequestJob requestJob = new RequestJob("/servlet/api/album/editPost.do", PhotoPost.class, new Pair<String, Object>("isPhoto", isPhoto), new Pair<String, Object>(
            "postId", postId), new Pair<String, Object>("caption", caption), new Pair<String, Object>("privacy", privacy.toString()), new Pair<String, Object>("tags",
            tags), new Pair<String, Object>("position", position), new Pair<String, Object>("albumName", albumName));
        requestJob.setIsPost(true);
        return ConnectionServiceImpl.makeServiceRequest(requestJob);
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#getPostComments(boolean, int, int, int, int)
     */
    @Override
    public Future<ApiSearchResult<PostComment>> getPostComments(boolean isPhoto, int postId, int authorUserId, int limit, int page) throws IOException,
            InterruptedException {
        // Read-only, so no POST; as in getPhotos, only the raw ApiSearchResult class goes on the
        // job.
        return ConnectionServiceImpl.makeServiceRequest(new RequestJob("/servlet/api/album/getPostComments.do", ApiSearchResult.class, new Pair<String, Object>(
            "isPhoto", isPhoto), new Pair<String, Object>("postId", postId), new Pair<String, Object>("authorUserId", authorUserId), new Pair<String, Object>("limit",
            limit), new Pair<String, Object>("page", page)));
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#ratePost(boolean, int, int, int)
     */
    @Override
    public Future<Object> ratePost(boolean isPhoto, int rating, int postId, int authorUserId) throws IOException, InterruptedException {
        // Parameters are passed by name, and the job lists postId before rating even though the
        // method signature puts rating first.
        final RequestJob requestJob = new RequestJob("/servlet/api/album/ratePost.do", null, new Pair<String, Object>("isPhoto", isPhoto), new Pair<String, Object>(
            "postId", postId), new Pair<String, Object>("rating", rating), new Pair<String, Object>("authorUserId", authorUserId));
        requestJob.setIsPost(true);
        return ConnectionServiceImpl.makeServiceRequest(requestJob);
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#setAsProfilePic(int)
     */
    @Override
    public Future<User> setAsProfilePic(int postId) {
        // Unlike the other calls here, this method declares no checked exceptions, and its
        // response is typed as User.
        final RequestJob requestJob = new RequestJob("/servlet/api/album/setAsProfilePic.do", User.class, new Pair<String, Object>("postId", postId));
        requestJob.setIsPost(true);
        return ConnectionServiceImpl.makeServiceRequest(requestJob);
    }


    /* (non-Javadoc)
     * @see com.draledor.mocospace.android.api.service.AlbumService#rotatePhoto(int, boolean)
     */
    @Override
    public Future<PhotoPost> rotatePhoto(int postId, boolean clockwise) throws IOException, InterruptedException {
        // The response is typed as PhotoPost, as in editPost.
        final RequestJob requestJob = new RequestJob("/servlet/api/album/rotatePhoto.do", PhotoPost.class, new Pair<String, Object>("postId", postId), new Pair<String, Object>(
            "clockwise", clockwise));
        requestJob.setIsPost(true);
        return ConnectionServiceImpl.makeServiceRequest(requestJob);
    }

}
