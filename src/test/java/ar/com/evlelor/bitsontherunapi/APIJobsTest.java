package ar.com.evlelor.bitsontherunapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ar.com.evlelor.bitsontherunapi.dto.ThumbnailDTO;
import ar.com.evlelor.bitsontherunapi.dto.VideoDTO;
import ar.com.evlelor.bitsontherunapi.exception.NotFoundException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.VideoApiServer;

/*
 * Each job of the library, run against the stand-in server of stubs/
 */
public class APIJobsTest {

	private static Properties configuration;
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		configuration = BotRAPI.getConfiguration();
		try (ServerSocket socket = new ServerSocket(0)) {
			configuration.setProperty("api.url", "http://localhost:" + socket.getLocalPort() + "/v1");
		}
		server = VideoApiServer.start(configuration);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	// Creates a video from a small temporary file
	private static VideoDTO createVideo(VideosAPI api) throws Exception {
		File file = File.createTempFile("video", ".mp4");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[1234]);
		VideoDTO video = new VideoDTO();
		video.setTitle("A title & more");
		video.setAuthor("An author");
		video.setTags("one, two");
		video.setDescription("A description");
		video.setLink("http://example.org/video");
		video.setDate(new Date());
		video.setLocalFile(file.getPath());
		assertEquals("ok", api.create(video));
		return video;
	}

	@Test
	public void createUploadsTheFileAndShowReturnsTheVideo() throws Exception {
		VideosAPI api = new VideosAPI();
		VideoDTO created = createVideo(api);
		assertNotNull(created.getKey());
		assertEquals(Long.valueOf(1234), created.getSize());

		VideoDTO shown = api.show(created.getKey());
		assertEquals(created.getKey(), shown.getKey());
		assertEquals("A title & more", shown.getTitle());
		assertEquals("An author", shown.getAuthor());
		assertEquals("one, two", shown.getTags());
		assertEquals("A description", shown.getDescription());
		assertEquals("http://example.org/video", shown.getLink());
		assertEquals(created.getDate().getTime() / 1000, shown.getDate().getTime() / 1000);
		assertEquals("ready", shown.getStatus());
		assertEquals(Integer.valueOf(0), shown.getViews());
		assertNull(shown.getDuration());
	}

	@Test
	public void deleteRemovesTheVideo() throws Exception {
		VideosAPI api = new VideosAPI();
		String key = createVideo(api).getKey();
		assertEquals("ok", api.delete(key));
		try {
			api.show(key);
			fail("The deleted video is still shown");
		} catch (NotFoundException ex) {
			assertTrue(ex.getMessage().contains(key));
		}
	}

	@Test
	public void thumbnailFromPositionBecomesReady() throws Exception {
		ThumbnailsAPI api = new ThumbnailsAPI();
		String key = createVideo(new VideosAPI()).getKey();
		assertTrue(api.show(key).isNotBuild());

		ThumbnailDTO thumbnail = new ThumbnailDTO();
		thumbnail.setVideoKey(key);
		thumbnail.setPosition(Double.valueOf(2.5));
		assertEquals("ok", api.update(thumbnail));

		ThumbnailDTO shown = api.show(key);
		assertTrue(shown.isReady());
		assertFalse(shown.isProcessing() || shown.isFailed() || shown.isNotBuild());
	}

	@Test
	public void thumbnailFromFileIsUploaded() throws Exception {
		ThumbnailsAPI api = new ThumbnailsAPI();
		String key = createVideo(new VideosAPI()).getKey();
		File image = File.createTempFile("thumbnail", ".jpg");
		image.deleteOnExit();
		Files.write(image.toPath(), new byte[10]);

		ThumbnailDTO thumbnail = new ThumbnailDTO();
		thumbnail.setVideoKey(key);
		thumbnail.setLocalFile(image.getPath());
		assertEquals("ok", api.update(thumbnail));
		assertTrue(api.show(key).isReady());
	}

	@Test(expected = NotFoundException.class)
	public void thumbnailOfAnUnknownVideoIsNotFound() throws Exception {
		ThumbnailDTO thumbnail = new ThumbnailDTO();
		thumbnail.setVideoKey("unknown");
		thumbnail.setPosition(Double.valueOf(1));
		new ThumbnailsAPI().update(thumbnail);
	}

	@Test
	public void aWrongSecretThrowsAPlainException() throws Exception {
		String secret = configuration.getProperty("api.secret");
		configuration.setProperty("api.secret", "wrong");
		try {
			new VideosAPI().show("any");
			fail("A call signed with the wrong secret was taken");
		} catch (NotFoundException ex) {
			fail("A call signed with the wrong secret was taken");
		} catch (Exception ex) {
			assertTrue(ex.getMessage().contains("PermissionDenied"));
		} finally {
			configuration.setProperty("api.secret", secret);
		}
	}

	@Test
	public void aMissingSettingsFileFailsEveryCall() throws Exception {
		String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			urls[i] = new File(paths[i]).toURI().toURL();
		}
		// The library's classes, loaded where the settings file cannot be found
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()) {
			@Override
			public URL findResource(String name) {
				return name.equals("bitsontherun.properties") ? null : super.findResource(name);
			}
		}) {
			Object api = loader.loadClass(VideosAPI.class.getName()).getConstructor().newInstance();
			for (int call = 0; call < 2; call++) {
				try {
					api.getClass().getMethod("show", String.class).invoke(api, "any");
					fail("A call was made without the settings file");
				} catch (InvocationTargetException ex) {
					String cause = String.valueOf(ex.getCause());
					assertTrue(cause, cause.contains("bitsontherun.properties"));
				}
			}
		}
	}

	@Test
	public void extendedCharactersAreReplacedOnlyWhenSetToYes() throws Exception {
		assertEquals("yes", configuration.getProperty("api.replace.extended"));
		assertEquals("hola que tnl", keyReceivedByTheServer("holá que tñl"));
		configuration.setProperty("api.replace.extended", "no");
		try {
			assertEquals("holá que tñl", keyReceivedByTheServer("holá que tñl"));
		} finally {
			configuration.setProperty("api.replace.extended", "yes");
		}
	}

	// The key the server names in its NotFound answer, which also proves the signature matched
	private static String keyReceivedByTheServer(String key) throws Exception {
		try {
			new VideosAPI().show(key);
			fail("An unknown video was shown");
			return null;
		} catch (NotFoundException ex) {
			String message = ex.getMessage();
			return message.substring(message.lastIndexOf("key [") + 5, message.indexOf("]]"));
		}
	}
}
