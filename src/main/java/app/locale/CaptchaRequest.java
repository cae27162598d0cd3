package app.locale;

/**
 * A search provider's request; the providers read no member of it.
 */
public class CaptchaRequest
{
}
