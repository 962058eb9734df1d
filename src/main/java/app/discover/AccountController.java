package app.discover;

/**
 * Following of discover views (Controllers.getAccountController()).
 */
public class AccountController {
}
