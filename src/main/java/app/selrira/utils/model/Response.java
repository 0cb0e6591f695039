package app.selrira.utils.model;

/**
 * Shared type for parsed server replies. Implementers have no common methods, so callers check the
 * concrete type.
 */
public interface Response {

    /*
    response is what server responds
    returns possibly:
    SurfResponse or RedirectResponse
    */
}
