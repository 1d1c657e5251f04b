/*
 * Declares the backend's HTTP endpoints as suspend Retrofit functions, grouped by the areas marked
 * in the section comments. Retrofit resolves each relative path against the base URL set in
 * ApiClient and decodes the JSON reply into the declared type. Functions returning a plain type
 * throw HttpException on a non-2xx status, while the two returning Response<JoinResponse> hand
 * back the status and error body instead. Any @Query argument passed as null is left out of the
 * URL.
 */
package com.pelvivio.trackzero.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * With every argument left at its null default, autodromos() requests plain autodromos, while
 * autodromos(q = "x", limit = 5) requests autodromos?q=x&limit=5.
 */
interface ApiService {
    // --- autodromos ---
    @GET("autodromos")
    suspend fun autodromos(
        @Query("q") q: String? = null,
        @Query("lat") lat: Double? = null,
        @Query("lon") lon: Double? = null,
        @Query("limit") limit: Int? = null,
        @Query("creadas") creadas: Int? = null,
    ): AutodromosResponse

    @GET("autodromos/borrados")
    suspend fun autodromosBorrados(): BorradosResponse

    @POST("autodromos")
    suspend fun createAutodromo(@Body body: CreateAutodromoRequest): CreateAutodromoResponse

    /**
     * The no-cache request header asks any HTTP cache along the way to revalidate with the server,
     * so the detail is not served from a stored copy.
     */
    @GET("autodromos/{id}")
    @Headers("Cache-Control: no-cache")
    suspend fun autodromo(@Path("id") id: Long): AutodromoDetailResponse

    @DELETE("autodromos/{id}")
    suspend fun deleteAutodromo(@Path("id") id: Long): OkResponse

    @POST("autodromos/{id}/configs")
    suspend fun createConfig(@Path("id") id: Long, @Body body: ConfigCreateRequest): ConfigCreateResponse

    /**
     * The path takes a config id (cid), not an autodromo id like the routes above, and the whole
     * LineasRequest is sent as the PUT body.
     */
    @PUT("configs/{cid}/lineas")
    suspend fun putLineas(@Path("cid") cid: Long, @Body body: LineasRequest): LineasResponse

    @DELETE("categorias/{cid}")
    suspend fun deleteCategoria(@Path("cid") cid: Long): OkResponse

    @POST("autodromos/{id}/auto-config")
    suspend fun autoConfig(@Path("id") id: Long, @Body body: AutoConfigRequest): AutoConfigResponse

    // --- auth (login) ---
    @POST("auth/login")
    suspend fun loginPassword(@Body body: LoginRequest): AuthResult

    @POST("auth/register")
    suspend fun register(@Body body: RegisterRequest): AuthResult

    @POST("auth/email/start")
    suspend fun emailStart(@Body body: EmailStartRequest): EmailStartResponse

    /**
     * emailVerify and verifyCode post the same EmailVerifyRequest to the same path and differ only
     * in decoding the reply as AuthResponse or AuthResult, so a caller picks the function whose
     * type holds the fields it reads.
     */
    @POST("auth/email/verify")
    suspend fun emailVerify(@Body body: EmailVerifyRequest): AuthResponse

    @POST("auth/email/verify")
    suspend fun verifyCode(@Body body: EmailVerifyRequest): AuthResult

    /**
     * The forgot-password reply is decoded with the same EmailStartResponse type as emailStart.
     */
    @POST("auth/forgot")
    suspend fun forgot(@Body body: ForgotRequest): EmailStartResponse

    @POST("auth/reset")
    suspend fun resetPassword(@Body body: ResetRequest): AuthResult

    /**
     * Google sign-in decodes into AuthResponse, as emailVerify does, while password login,
     * register and reset decode into AuthResult.
     */
    @POST("auth/google")
    suspend fun googleLogin(@Body body: GoogleAuthRequest): AuthResponse

    // --- pases / acceso ---
    @GET("eventos")
    suspend fun eventos(): EventosListResponse

    @GET("eventos/{id}")
    suspend fun evento(@Path("id") id: Long): EventoDetailResponse

    @GET("me/historial")
    suspend fun historial(): HistorialResponse

    @GET("me")
    suspend fun me(): MeResponse

    @POST("eventos/{id}/activar-masivo")
    suspend fun activarMasivo(@Path("id") id: Long): ActivarMasivoResp

    /**
     * The map is encoded as a flat JSON object holding only the supplied keys, so mapOf("k" to
     * "v") is sent as {"k":"v"}, and the reply is decoded as a full MeResponse.
     */
    @PATCH("me")
    suspend fun updateMe(@Body body: Map<String, String>): MeResponse

    @POST("pases/intent")
    suspend fun paseIntent(@Body body: PaseIntentRequest): PaseIntentResponse

    @POST("pases/{id}/confirm")
    suspend fun confirmPase(@Path("id") id: Long): ConfirmResponse

    @POST("pases/validar")
    suspend fun validarPase(@Body body: PaseValidarRequest): OkResponse

    /** Modo prueba. */
    @POST("pases/test-intent")
    suspend fun testIntent(): PaseIntentResponse

    /** Modo prueba. */
    @POST("pases/test-confirm")
    suspend fun testConfirm(@Body body: TestConfirmReq): OkResponse

    @GET("pases")
    suspend fun misPases(): MisPasesResponse

    @GET("tickets")
    suspend fun tickets(): TicketsResponse

    @POST("tickets/comprar-intent")
    suspend fun comprarTickets(@Body body: ComprarTicketsReq): ComprarTicketsResp

    @POST("tickets/confirmar")
    suspend fun confirmarTickets(@Body body: ConfirmarTicketsReq): ConfirmarTicketsResp

    /**
     * POST and GET share the vueltas path, and the HTTP method alone separates saving a lap from
     * listing laps in myLaps.
     */
    @POST("vueltas")
    suspend fun saveLap(@Body body: VueltaRequest): SaveVueltaResponse

    // --- vueltas ---
    @GET("vueltas/ideal")
    suspend fun idealLap(@Query("config_id") configId: Long): IdealResponse

    /**
     * myLaps and vueltasDeConfig below build the same GET vueltas?config_id request and decode the
     * same MyLapsResponse.
     */
    @GET("vueltas")
    suspend fun myLaps(@Query("config_id") configId: Long): MyLapsResponse

    /** Vueltas de una config. */
    @GET("vueltas")
    suspend fun vueltasDeConfig(@Query("config_id") configId: Long): MyLapsResponse

    /** Telemetría de una vuelta. */
    @GET("vueltas/{id}/telemetria")
    suspend fun telemetriaVuelta(@Path("id") id: Long): VueltaTelemetriaResponse

    @PATCH("vueltas/{id}/valida")
    suspend fun setVueltaValida(@Path("id") id: Long, @Body body: ValidaBody): OkResponse

    /**
     * A null configId omits config_id, so the request is plain vueltas/revision.
     */
    @GET("vueltas/revision")
    suspend fun vueltasRevision(@Query("config_id") configId: Long? = null): RevisionResponse

    /**
     * Kotlin fills in the limit default before Retrofit sees the call, so it is always sent:
     * leaderboard(7) requests leaderboard?config_id=7&limit=50.
     */
    @GET("leaderboard")
    suspend fun leaderboard(@Query("config_id") configId: Long, @Query("limit") limit: Int = 50): LeaderboardResponse

    @GET("sesiones/activas")
    suspend fun sesionesActivas(): SesionesActivasResponse

    @GET("sesiones/{id}/clasificacion")
    suspend fun clasificacion(@Path("id") id: Long): ClasificacionResponse

    @GET("sesiones/{id}/banderas")
    suspend fun banderasActivas(@Path("id") id: Long): BanderasResponse

    @POST("sesiones/{id}/banderas")
    suspend fun setBandera(@Path("id") id: Long, @Body body: BanderaBody): OkMapResponse

    @HTTP(method = "DELETE", path = "sesiones/{id}/banderas", hasBody = false)
    suspend fun clearBanderas(@Path("id") id: Long): OkResponse

    // --- organizador ---
    @GET("eventos/mios")
    suspend fun misEventos(): MisEventosResp

    @GET("records")
    suspend fun records(@Query("autodromo_id") autodromoId: Long): RecordsResponse

    @POST("eventos")
    suspend fun crearEvento(@Body body: CreateEventoReq): IdResp

    @GET("eventos/{id}/manage")
    suspend fun manageEvento(@Path("id") id: Long): ManageResp

    /**
     * As with updateMe, the map becomes a JSON object containing only the given string fields.
     */
    @PATCH("eventos/{id}")
    suspend fun actualizarEvento(@Path("id") id: Long, @Body body: Map<String, String>): OkResponse

    @DELETE("eventos/{id}")
    suspend fun eliminarEvento(@Path("id") id: Long): OkResponse

    @POST("eventos/{id}/dias")
    suspend fun addDia(@Path("id") id: Long, @Body body: DiaReq): IdResp

    @POST("eventos/{id}/sesiones")
    suspend fun addSesion(@Path("id") id: Long, @Body body: SesionReq): IdResp

    @POST("eventos/{id}/categorias")
    suspend fun addCategoria(@Path("id") id: Long, @Body body: CategoriaReq): IdResp

    // --- inscripción ---
    @GET("inscripciones")
    suspend fun misInscripciones(): MisInscripcionesResponse

    /**
     * Returns Response instead of the bare body, so a non-2xx status does not throw. The caller
     * must check isSuccessful, because body() is null on failure and the server's reply is then in
     * errorBody().
     */
    @POST("inscripciones")
    suspend fun joinByNip(@Body body: JoinRequest): Response<JoinResponse>

    @DELETE("inscripciones/{iid}")
    suspend fun removeInscrito(@Path("iid") iid: Long): OkResponse

    // --- avisos a inscritos ---
    @POST("avisos")
    suspend fun enviarAviso(@Body body: AvisoBody): AvisoResponse

    // --- inscrito: QR / movimiento / regalo / alta directa ---
    @GET("eventos/{id}/inscritos")
    suspend fun inscritosEvento(@Path("id") id: Long): InscritosResp

    /**
     * The nip is URL-encoded into a single path segment, so a value like "a b" is sent as a%20b.
     */
    @GET("eventos/by-nip/{nip}")
    suspend fun eventoByNip(@Path("nip") nip: String): EventoByNipResp

    /**
     * Like joinByNip, returns Response so failure statuses reach the caller as values rather than
     * exceptions.
     */
    @POST("eventos/{id}/unirme")
    suspend fun joinDirect(@Path("id") id: Long, @Body body: JoinDirectReq): Response<JoinResponse>

    @PATCH("inscripciones/{iid}/categoria")
    suspend fun moverInscripcion(@Path("iid") iid: Long, @Body body: MoverCatReq): OkResponse

    @POST("tickets/cortesia")
    suspend fun regalarPases(@Body body: CortesiaReq): OkMapResponse

    @GET("admin/users")
    suspend fun adminUsers(@Query("q") q: String? = null): AdminUsersResp

    @POST("admin/users/{id}/ban")
    suspend fun banUser(@Path("id") id: Long, @Body body: BanReq): OkMapResponse

    @POST("admin/users/{id}/suspend")
    suspend fun suspendUser(@Path("id") id: Long, @Body body: SuspendReq): OkMapResponse

    @DELETE("admin/users/{id}")
    suspend fun deleteUser(@Path("id") id: Long): OkMapResponse

    /**
     * The Boolean query is sent as on=true or on=false, so one function both grants and revokes
     * the flag, and the next two admin routes follow the same pattern.
     */
    @POST("admin/users/{id}/premium")
    suspend fun adminSetPremium(@Path("id") id: Long, @Query("on") on: Boolean): OkMapResponse

    @POST("admin/users/{id}/mecanico")
    suspend fun adminGrantMechanic(@Path("id") id: Long, @Query("on") on: Boolean): OkMapResponse

    @POST("admin/users/{id}/fundador")
    suspend fun adminSetFounder(@Path("id") id: Long, @Query("on") on: Boolean): OkMapResponse

    /**
     * reservarTicket, activarReservaTicket and cancelarReservaTicket identify their target with an
     * EventoIdReq body, while activarTicket takes an ActivarTicketReq. Both activation calls
     * decode ActivarTicketResp.
     */
    @POST("tickets/reservar")
    suspend fun reservarTicket(@Body body: EventoIdReq): OkMapResponse

    @POST("tickets/activar-reserva")
    suspend fun activarReservaTicket(@Body body: EventoIdReq): ActivarTicketResp

    @POST("tickets/activar")
    suspend fun activarTicket(@Body body: ActivarTicketReq): ActivarTicketResp

    @POST("tickets/cancelar-reserva")
    suspend fun cancelarReservaTicket(@Body body: EventoIdReq): OkMapResponse

    // --- vehículos (garaje) ---
    @GET("vehiculos")
    suspend fun vehiculos(): VehiculosResponse

    @POST("vehiculos")
    suspend fun createVehiculo(@Body body: VehiculoBody): CreateVehiculoResponse

    @PATCH("vehiculos/{vid}")
    suspend fun updateVehiculo(@Path("vid") vid: Long, @Body body: VehiculoBody): OkResponse

    @DELETE("vehiculos/{vid}")
    suspend fun deleteVehiculo(@Path("vid") vid: Long): OkResponse

    @POST("reportes")
    suspend fun crearReporte(@Body body: ReporteRequest): CrearReporteResponse

    @GET("ingresos")
    suspend fun ingresos(): IngresosResponse

    /**
     * A null estado omits the filter, so the request is plain reportes.
     */
    @GET("reportes")
    suspend fun reportes(@Query("estado") estado: String? = null): ReportesResponse

    @PATCH("reportes/{id}")
    suspend fun resolverReporte(@Path("id") id: Long, @Body body: ReporteEstadoBody): OkResponse

    /** Sube el log (multipart). */
    @Multipart
    @POST("logs/upload")
    suspend fun uploadLog(
        @Part file: MultipartBody.Part,
        @Part("phone_model") phone: RequestBody,
        @Part("mode") mode: RequestBody,
        @Part("app_version") version: RequestBody,
    ): OkMapResponse
}
