/*
 * Runs the album service end to end against the test server: it uploads a generated image, then
 * lists, edits, comments on, rates, rotates and deletes the photo and sets it as the profile
 * picture. Every Future is waited on through resultOf, so steps run strictly in order. The view
 * count and abuse report calls are not waited on, so the test polls the server with await until
 * their effects show.
 */
package com.draledor.mocospace.android.api;

import static org.junit.Assert.*;

import com.draledor.mocospace.android.api.service.AlbumService;
import com.draledor.mocospace.android.api.service.impl.AlbumServiceImpl;
import com.draledor.mocospace.android.entities.Album;
import com.draledor.mocospace.android.entities.PhotoPost;
import com.draledor.mocospace.android.entities.PostComment;
import com.draledor.mocospace.android.entities.User;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class AlbumApiTest extends ApiTestBase {
    private final AlbumService a = AlbumServiceImpl.getInstance();

    @Test
    public void albumsPhotosCommentsRatingsRotateDeleteProfilePicture() throws Exception {
        int me = signedInAs("snap");
        File f = File.createTempFile("pic", ".png");
        // A 2 by 1 pixel RGB image gives the upload a real PNG file to send.
        ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "png", f);
        resultOf(a.uploadPhoto(7, f, 0, "Trips", false));
        // The upload's result is discarded, so the photo id is read back from the server's record
        // of the owner's photos.
        int p = server.getPhotoIds(me).get(0);
        Album album = resultOf(a.getPhotoAlbums(me)).get(0);
        assertEquals("Trips", album.getName());
        assertEquals(1, album.getSize());
        assertEquals(p, resultOf(a.getPhotos(me, album.getId(), 10, 1)).getSearchResults().get(0).getUid());
        PhotoPost edited = resultOf(a.editPost(true, p, "cap", PhotoPost.Privacy.PRIVACY_FRIENDS, "sea", 1, "Trips"));
        assertEquals("cap", edited.getMessage());
        assertEquals(PhotoPost.Privacy.PRIVACY_FRIENDS, edited.getPrivacy());
        resultOf(a.composeComment(true, p, me, "nice"));
        PostComment comment = resultOf(a.getPostComments(true, p, me, 10, 1)).getSearchResults().get(0);
        assertEquals("nice", comment.getMessage());
        resultOf(a.deleteComment(true, comment.getUid(), p, me));
        assertEquals(0, resultOf(a.getPostComments(true, p, me, 10, 1)).getTotalNumberResults());
        resultOf(a.ratePost(true, 4, p, me));
        // The rotated photo still carries the total from the rating of 4 just given, so rotating
        // keeps the rating.
        assertEquals(4, resultOf(a.rotatePhoto(p, true)).getRatingTotal());
        User profile = resultOf(a.setAsProfilePic(p));
        assertEquals(me, profile.getUid());
        assertNotNull(profile.getImage1());
        // Signing in as viewer switches the session, so the view and report below are sent as a
        // second user. That user is made a friend of the owner first.
        int v = signedInAs("viewer");
        server.makeFriends(me, v);
        a.incrementAlbumViewCount(true, p, me);
        a.reportPhoto(me, p, "spam", "junk");
        // Waits until one abuse report is stored and exactly one view-count request is logged,
        // since neither call's result is waited on.
        await(() -> server.getAbuseReports().size() == 1 && calls("album/incrementAlbumViewCount") == 1);
        // Signs back in as the owner before reading the photo list and deleting.
        signedInAs("snap");
        // Polls rather than asserting once, because the logged request alone does not prove the
        // count is already visible in the listing.
        await(() -> resultOf(a.getPhotos(me, 0, 10, 1)).getSearchResults().get(0).getViewCount() == 1);
        resultOf(a.deletePhoto(p));
        assertTrue(server.getPhotoIds(me).isEmpty());
    }
}
