package http;

/** The name the environment tab uses for {@link HttpCallback}. */
public interface RequestCallback extends HttpCallback {
}
