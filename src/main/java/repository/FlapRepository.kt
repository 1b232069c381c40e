package repository

import app.flap.FlapApi

/**
 * Gives the app's features the content API.
 */
class FlapRepository(val flapApi: FlapApi)
