// Stand-in for the ads SDK's image service (no registry serves the SDK, and its servers can't be reached):
// it answers with the images a caller put on it, with their content type.
package com.beltetor.sdk.comm;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The image service: an image it holds comes back with its Content-Type header; an unknown one
 * answers 404.
 */
public class ImageServiceProxy {

	private static final ImageServiceProxy _Instance = new ImageServiceProxy();

	private final Map<String, String> _contentTypes = new HashMap<String, String>();
	private final Map<String, byte[]> _images = new HashMap<String, byte[]>();

	private ImageServiceProxy() {
	}

	public static ImageServiceProxy getInstance() {
		return _Instance;
	}

	/**
	 * Puts an image on the service.
	 */
	public static void addImage(String imageId, String contentType, byte[] bytes) {
		synchronized (_Instance) {
			_Instance._contentTypes.put(imageId, contentType);
			_Instance._images.put(imageId, bytes.clone());
		}
	}

	/**
	 * @param retry whether the service's client retries a failed request; nothing fails here
	 */
	public Operation getImage(CommContext commContext, String imageId, boolean retry) {
		return this.request(imageId);
	}

	/**
	 * Asks for the image at a size; this stand-in sends the image as it was put on it.
	 */
	public Operation getImage(CommContext commContext, String imageId, int width, int height, boolean retry) {
		return this.request(imageId);
	}

	private Operation request(final String imageId) {
		return new Operation(new Callable<Result>() {
			@Override
			public Result call() {
				synchronized (_Instance) {
					byte[] bytes = _images.get(imageId);

					if (bytes == null) {
						return new Result(404, null, null);
					}

					Map<String, List<String>> headers = new HashMap<String, List<String>>();

					headers.put("Content-Type", Collections.singletonList(_contentTypes.get(imageId)));
					return new Result(200, headers, bytes.clone());
				}
			}
		});
	}
}
