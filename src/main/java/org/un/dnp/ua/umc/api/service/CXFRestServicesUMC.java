/*
 * Serves the Groups Dashboard REST API as JAX-RS resource methods under one root path. The
 * endpoints cover health probes, the Azure login, callback and logout flow, group and user
 * lookups, group membership and ownership changes, profile management, and batch jobs such as
 * auto-nesting, user migration and sanity checks. Nearly every method runs the same sequence. It
 * builds an ObservabilityData with a fresh context filled from the request headers and tagged with
 * a subclass and HTTP method, then hands the request and parameters to a static manager (usually
 * ManagerUMC). It then copies the user id from any existing session into the context and logs the
 * result through Obs, adding a success text only when the status is 200. The class keeps no state
 * besides its logger. Logout is the only method that checks for a session itself; every other
 * method forwards the request whether or not a session exists.
 */
package org.un.dnp.ua.umc.api.service;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.info.Info;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.servers.Server;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.un.dnp.ua.common.bean.AAD.AADMigrateMembersByStructure;
import org.un.dnp.ua.common.dto.obs.ObservabilityContext;
import org.un.dnp.ua.common.dto.obs.ObservabilityData;
import org.un.dnp.ua.common.utils.httpsession.SessionManager;
import org.un.dnp.ua.common.utils.observability.Obs;
import org.un.dnp.ua.common.utils.response.CodeTextResponse;
import org.un.dnp.ua.umc.bean.AADCallback;
import org.un.dnp.ua.umc.bean.GroupsAutoNesting;
import org.un.dnp.ua.umc.bean.ManagerUMC;
import org.un.dnp.ua.umc.sanity.SanityManager;

@OpenAPIDefinition(
        info = @Info(title = "Notifications platform",
                     version = "0.1",
                     description = "Notifications platform Groups Dashboard OpenAPI specifications"),
        servers = {@Server(description = "Proxied path",
                        url = "/api/v1/gd"),
                    @Server(description = "Development path",
                            url = "/umc/cxf/umc")})
@Path("/")
public class CXFRestServicesUMC {

    // Shared static SLF4J logger that writes the start and end trace lines of each endpoint. It is
    // the only field of the class, so resource instances carry no request data from one call to
    // the next.
    private final static Logger LOGGER = LoggerFactory.getLogger(CXFRestServicesUMC.class);

    // Returns a fixed version literal as a JSON string with status 200. The value is written into
    // the source rather than read from the build, so it must be edited here whenever the reported
    // version should change.
    @GET
    @Path("/version")
    @Produces("application/json; charset=UTF-8")
    @ApiResponse(responseCode = "200", description = "The version of the platform")
    public Response version() {
        final String responseText = "{\"version\": \"1.0.7\"}";
        return Response.status(Response.Status.OK).entity(responseText).build();
    }

    // Health probe that answers 200 with a fixed ok body without consulting any dependency. The
    // injected request and UriInfo are not read, so every caller gets the same response.
    @GET
    @Path("/monitor")
    @Produces("application/json; charset=UTF-8")
    @ApiResponse(responseCode = "503", description = "Service unavailable")
    public Response platformMonitorNS(@Context HttpServletRequest request, @Context UriInfo uriInfo) {
        final String responseText = "{\"status\": \"ok\"}";
        return Response.status(Response.Status.OK).entity(responseText).build();
    }

    // Answers 200 with a fixed ok body whether or not the caller has a session. The session lookup
    // only adds the session user to the observability context and does not change the reply.
    @GET
    @Path("/ping")
    @Produces("application/json; charset=UTF-8")
    @SecurityRequirement(name = "cookieAuth")    
    @ApiResponse(responseCode = "401", description = "There is no established session with the platform")
    public Response ping(@Context HttpServletRequest request, @QueryParam("userId") @DefaultValue("") String userIdBase64) {
        LOGGER.info("cxf endpoint: ping start");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        // The context is attached right after construction because every setter that follows
        // writes through getContext(), which must not return an empty slot. Building a new
        // ObservabilityData per request keeps tags from one call out of another.
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("ping");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");
        // getSession(false) never creates a session. An anonymous caller therefore yields null
        // here instead of having a new, empty session opened just for this probe.
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)) {
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        LOGGER.info("cxf endpoint: ping end");

        final String responseText = "{\"status\": \"ok\"}";
        return Response.status(Response.Status.OK).entity(responseText).build();
    }

    // Returns the logged-in caller's own data as produced by ManagerUMC.getMyData. That call
    // receives only the request, so whatever it needs about the caller must come from the request
    // or its session. The session user is read after the manager returns, so the observability
    // record reflects the session as it stands at that point.
    @GET
    @Path("/getMyData")
    @Produces("application/json; charset=UTF-8")
    @SecurityRequirement(name = "cookieAuth")
    @ApiResponse(responseCode = "401", description = "There is no established session with the platform")
    public Response getMyData(@Context HttpServletRequest request) {
        LOGGER.info("cxf endpoint: getMyId start");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getMyData");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        //Call manager method
        final Response resp = ManagerUMC.getMyData(request);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)) {
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        // Only a 200 gets the explicit success text. Any other status goes through the overload
        // without text, which leaves Obs to describe the outcome from the response alone. A 201 or
        // 204 would take this generic branch too.
        if (resp.getStatus() == Response.Status.OK.getStatusCode()) {
            Obs.logFromResponseType(obsData, resp, "getMyData retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: getMyData end");
        return resp;
    }

    // The path template accepts both bare azureCallback and azureCallback followed by /redirect/
    // and a non-empty tail. The whole optional suffix is captured in urlCase. For example,
    // /azureCallback/redirect/home gives urlCase "/redirect/home", while bare /azureCallback gives
    // an empty string. Every query value has an empty default, so the handler sees empty strings
    // rather than nulls for a missing code, state or error.
    @Produces("text/html; charset=UTF-8")
    @Path("azureCallback{urlCase : ((\\/redirect/(.+))?)$}")
    @GET
    @ApiResponse(responseCode = "200",
            description = "The session ID is returned in a cookie named `JSESSIONID`. You need to include this cookie in subsequent requests."
    )
    /**  HTTP method that receives the callback from Azure when the user logins.
     * The callback contains a code to be used later on in the flow to get the actual token.
     *
     * @param azureStateBase64 , optional value, only sent by azure when response was correct (and not error/noresp)
     * @param azureError   error, when the login with azure was not successful
     */
    public Response azureCallback(@Context HttpServletRequest request, @PathParam("urlCase") @DefaultValue("") String urlCase, @QueryParam("code") @DefaultValue("") String code, @QueryParam("state") @DefaultValue("") String azureStateBase64, @QueryParam("error") @DefaultValue("") String azureError){
        // The state value is logged before delegating, and the response built by AADCallback is
        // returned unchanged. Unlike the other business endpoints, this method writes no
        // observability record.
        LOGGER.info("cxf endpoint: azureCallback starts. State:{}", azureStateBase64);
        return AADCallback.azureCallback(request, urlCase, code, azureStateBase64, azureError);
    }

    // Lists the groups the caller is authorised for. refreshCache and transitive both default to
    // false and are passed straight to the manager together with the tokenType constant. The
    // meaning of tokenType is defined inside ManagerUMC and is not interpreted here.
    @GET
    @Path("/myAuthorizedGroups")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response myAuthorizedGroups(@Context HttpServletRequest request,
                                       @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache,
                                       @QueryParam("transitive") @DefaultValue("false") Boolean transitive) {
        LOGGER.info("cxf endpoint: myAuthorizedGroups starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("myAuthorizedGroups");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        // Declared as a local constant in each method that uses it and passed positionally.
        // Changing the value here affects only this endpoint, because every other method declares
        // its own copy.
        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getMyAuthorizedGroups(request, refreshCache, transitive, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Parent group properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: myAuthorizedGroups end");
        return resp;
    }

    // Returns the members of the group given by gId, using the same refreshCache and transitive
    // flags as myAuthorizedGroups. Because of its default, a missing gId arrives as an empty
    // string, so the manager decides how an empty group id is answered. The Java method name ends
    // in Partitioned although the URL path does not; clients only see the path.
    @GET
    @Path("/groupAllTransMembers")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response groupAllTransMembersPartitioned(@Context HttpServletRequest request,
                                                    @QueryParam("gId") @DefaultValue("") String groupId,
                                                    @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache,
                                                    @QueryParam("transitive") @DefaultValue("false") Boolean transitive) {
        LOGGER.info("cxf endpoint: groupAllTransMembers start");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("groupAllTransMembers");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");


        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getGroupAllTransMembersPartitioned(request, groupId, refreshCache, transitive, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Group members retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: groupAllTransMembers end");
        return resp;
    }

    // Follows the groupAllTransMembers pattern without a transitive flag, so the manager receives
    // only the group id, refreshCache and tokenType. The observability subclass recorded here is
    // groupAllTransMembers, so log entries from both endpoints carry that same tag.
    @GET
    @Path("/groupAllTransUsers")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response groupAllTransUsersPartitioned(@Context HttpServletRequest request,
                                                    @QueryParam("gId") @DefaultValue("") String groupId,
                                                    @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: groupAllTransUsers start");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("groupAllTransMembers");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getGroupAllTransUsersPartitioned(request, groupId, refreshCache, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Group users retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: groupAllTransUsers end");
        return resp;
    }

    // Returns the direct users of the group given by gId through
    // ManagerUMC.getGroupDirectUsersPartitioned. gId defaults to an empty string and refreshCache
    // to false. No transitive flag is accepted, so the caller cannot choose between direct and
    // nested lookup at this endpoint.
    @GET
    @Path("/groupAllDirectUsers")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response groupAllDirectUsersMembersPartitioned(@Context HttpServletRequest request,
                                                    @QueryParam("gId") @DefaultValue("") String groupId,
                                                    @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: groupAllDirectUsers start");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("groupAllDirectUsers");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");


        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getGroupDirectUsersPartitioned(request, groupId, refreshCache, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Group direct users retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: groupAllDirectUsers end");
        return resp;
    }

    // Returns the groups that are direct members of the group given by gId, through
    // ManagerUMC.getGroupDirectGroupsPartitioned. The parameter handling and logging match
    // groupAllDirectUsers; only the manager method, the subclass tag and the success text differ.
    @GET
    @Path("/groupAllDirectGroups")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response groupAllDirectGroupsMembersPartitioned(@Context HttpServletRequest request,
                                                         @QueryParam("gId") @DefaultValue("") String groupId,
                                                         @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: groupAllDirectGroups start");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("groupAllDirectGroups");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");


        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getGroupDirectGroupsPartitioned(request, groupId, refreshCache, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Group direct groups retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: groupAllDirectGroups end");
        return resp;
    }

    // gId has no default here, so an absent parameter reaches the manager as null rather than as
    // an empty string, unlike the gId of the group lookups above. The session is read before the
    // manager call, and the user id goes only into the observability context, not to the manager.
    @GET
    @Path("/getGroupProfilesWithUsers")
    @Produces("application/json; charset=UTF-8")
    @SecurityRequirement(name = "cookieAuth")
    @Operation(
            summary = "Get user profiles with their groups",
            description = "Returns a list of user Profiles with their Groups allowed for the user received as a param, filtered to the scoped profiles of the logged uer or not (depending the value of the second param)"
    )
    public Response getGroupProfilesWithUsers(@Context HttpServletRequest request,
                                                           @QueryParam("gId") String gId
    ) {
        LOGGER.info("cxf endpoint: getGroupProfilesWithUsers starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getGroupProfilesWithUsers");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        // Starts empty so it has a defined value when no session exists. It is stored only in the
        // observability context and is not an argument of the manager call that follows.
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Get group profiles data
        final Response resp = ManagerUMC.getGroupProfilesWithUsers(request, gId);

        if (resp.getStatus()== Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "getGroupProfilesWithUsers returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: getGroupProfilesWithUsers end");
        return resp;
    }

    // refreshCache has an empty default. JAX-RS converts a Boolean parameter with Boolean.valueOf,
    // which returns false for an empty string, so an absent parameter behaves as false. uId also
    // defaults to empty and is passed on unchanged together with the tokenType constant.
    @GET
    @Path("/userAllTransGroupsPartitioned")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response userAllTransGroupsPartitioned(@Context HttpServletRequest request,
                                               @QueryParam("uId") @DefaultValue("") String userId,
                                               @QueryParam("refreshCache") @DefaultValue("") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: userAllTransGroupsPartitioned start");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("userAllTransGroupsPartitioned");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getUserAllTransGroupsPartitioned(request, userId, refreshCache, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Parent group properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: userAllTransGroupsPartitioned end");
        return resp;
    }

    // Returns the groups the user given by uId directly belongs to, through the four-argument
    // getUserDirectGroupsMemberPartitioned. The parameter defaults and logging are the same as in
    // userAllTransGroupsPartitioned. Only the manager call and the subclass tag differ.
    @GET
    @Path("/userDirectGroupsMemberPartitioned")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response userDirectGroupsMemberPartitioned(@Context HttpServletRequest request,
                                                                     @QueryParam("uId") @DefaultValue("") String userId,
                                                                     @QueryParam("refreshCache") @DefaultValue("") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: userDirectGroupsMemberPartitioned start");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("userDirectGroupsMemberPartitioned");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getUserDirectGroupsMemberPartitioned(request, userId, refreshCache, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Parent group properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: userDirectGroupsMemberPartitioned end");
        return resp;
    }

    // Calls the same manager method as userDirectGroupsMemberPartitioned, but through the overload
    // that takes an extra trailing false. Within this class, that boolean is the only difference
    // between the two endpoints. Its effect is defined in ManagerUMC.
    @GET
    @Path("/userDirectGroupsMember")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response userDirectGroupsMember(@Context HttpServletRequest request,
                                    @QueryParam("uId") @DefaultValue("") String userId,
                                    @QueryParam("refreshCache") @DefaultValue("") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: userDirectGroupsMember start");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("userDirectGroupsMember");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getUserDirectGroupsMemberPartitioned(request, userId, refreshCache, tokenType, false);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Parent group properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: userDirectGroupsMember end");
        return resp;
    }

    // Returns the groups the user given by uId directly owns, through
    // getUserDirectGroupsOwnerPartitioned. uId defaults to empty, and an absent refreshCache
    // resolves to false because Boolean.valueOf of an empty string is false.
    @GET
    @Path("/userDirectGroupsOwnerPartitioned")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response userDirectGroupsOwnerPartitioned(@Context HttpServletRequest request,
                                                         @QueryParam("uId") @DefaultValue("") String userId,
                                                         @QueryParam("refreshCache") @DefaultValue("") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: userDirectGroupsOwnerPartitioned start");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("userDirectGroupsOwnerPartitioned");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getUserDirectGroupsOwnerPartitioned(request, userId, refreshCache, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Parent group properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: userDirectGroupsOwnerPartitioned end");
        return resp;
    }

    // searchText defaults to an empty string and is passed on unmodified. No trimming, minimum
    // length or character check is applied in this method, so blank and very short queries reach
    // ManagerUMC.getUserSearch as typed.
    @GET
    @Path("/userSearch")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response userSearch(@Context HttpServletRequest request,
                                     @QueryParam("searchText") @DefaultValue("") String searchText,
                                     @QueryParam("refreshCache") @DefaultValue("") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: userSearch start");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("userSearch");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getUserSearch(request, searchText, refreshCache, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Parent group properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: userSearch end");
        return resp;
    }

    // Takes no user id. The manager receives only the request, refreshCache and tokenType, so the
    // owner whose groups are returned is whoever the request identifies.
    @GET
    @Path("/myOwnedGroups")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response myOwnedGroups(@Context HttpServletRequest request,
                                       @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: myOwnedGroups starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("myOwnedGroups");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getMyOwnedGroups(request, refreshCache, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Parent group properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: myOwnedGroups end");
        return resp;
    }

    // Unlike the uId of the user lookups above, this uId has no default. A request without it
    // therefore passes null to getUserOwnedGroups, while refreshCache still falls back to false.
    @GET
    @Path("/userOwnedGroups")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response userOwnedGroups(@Context HttpServletRequest request,
                                   @QueryParam("uId") String userId,
                                   @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: userOwnedGroups starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("userOwnedGroups");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getUserOwnedGroups(request, userId, refreshCache, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Parent group properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: userOwnedGroups end");
        return resp;
    }

    // Lists the owners of the group given by gId. gId has no default and arrives as null when
    // missing. refreshCache defaults to false and is passed on with the tokenType constant.
    @GET
    @Path("/groupOwners")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response groupOwners(@Context HttpServletRequest request,
                                   @QueryParam("gId") String groupId,
                                   @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache
    ) {
        LOGGER.info("cxf endpoint: groupOwners starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("groupOwners");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getGroupOwners(request, groupId, refreshCache, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Parent group properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: groupOwners end");
        return resp;
    }

    // Adds the user uId to group gId as a member. Both ids come only from query parameters with
    // empty defaults, and no request body is read. Because of @Consumes, JAX-RS still only matches
    // requests that declare a JSON content type. The success text is attached only for status 200.
    @POST
    @Path("/addUsertoGroupAsMember")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addUsertoGroupAsMember(@Context HttpServletRequest request,
                                  @QueryParam("uId") @DefaultValue("") String userOID,
                                  @QueryParam("gId") @DefaultValue("") String groupOID) {
        LOGGER.info("cxf endpoint: addUsertoGroupAsMember starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("addUsertoGroupAsMember");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Call Manager method

        final Response resp = ManagerUMC.addUsertoGroupAsMember(request, userOID, groupOID);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "User added to the Group");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: addUsertoGroupAsMember end");
        return resp;
    }

    // Adds the user uId to group gId as an owner. The parameter handling, content-type rule and
    // logging are the same as in addUsertoGroupAsMember; only the manager method and the success
    // text differ.
    @POST
    @Path("/addUsertoGroupAsOwner")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addUsertoGroupAsOwner(@Context HttpServletRequest request,
                                           @QueryParam("uId") @DefaultValue("") String userOID,
                                           @QueryParam("gId") @DefaultValue("") String groupOID) {
        LOGGER.info("cxf endpoint: addUsertoGroupAsOwner starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("addUsertoGroupAsOwner");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Call Manager method

        final Response resp = ManagerUMC.addUsertoGroupAsOwner(request, userOID, groupOID);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "User added to the Group as Owner");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: addUsertoGroupAsOwner end");
        return resp;
    }

    // Removes the user uId from the members of group gId through
    // ManagerUMC.deleteUserfromGroupAsMember. It is exposed as POST like the other changes, and
    // both ids default to empty strings, so a request missing either id still reaches the manager.
    @POST
    @Path("/deleteUserfromGroupAsMember")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteUserfromGroupAsMember(@Context HttpServletRequest request,
                                           @QueryParam("uId") @DefaultValue("") String userOID,
                                           @QueryParam("gId") @DefaultValue("") String groupOID) {
        LOGGER.info("cxf endpoint: deleteUserfromGroupAsMember starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("deleteUserfromGroupAsMember");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Call Manager method

        final Response resp = ManagerUMC.deleteUserfromGroupAsMember(request, userOID, groupOID);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "User deleted from Group as meber");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: deleteUserfromGroupAsMember end");
        return resp;
    }

    // Removes the user uId from the owners of group gId. This mirrors deleteUserfromGroupAsMember,
    // with the same empty defaults and with the outcome logged only after the manager returns.
    @POST
    @Path("/deleteUserfromGroupAsOwner")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteUserfromGroupAsOwner(@Context HttpServletRequest request,
                                          @QueryParam("uId") @DefaultValue("") String userOID,
                                          @QueryParam("gId") @DefaultValue("") String groupOID) {
        LOGGER.info("cxf endpoint: deleteUserfromGroupAsOwner starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("deleteUserfromGroupAsOwner");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Call Manager method

        final Response resp = ManagerUMC.deleteUserfromGroupAsOwner(request, userOID, groupOID);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "User deleted from Group as owner");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: deleteUserfromGroupAsOwner end");
        return resp;
    }

    // Looks up directory user data by email address. email defaults to empty and is passed
    // unchanged with the tokenType constant, so the manager decides how an empty address is
    // answered.
    @GET
    @Path("/userDataFromEmail")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "")
    })
    public Response userDataFromEmail(@Context HttpServletRequest request,
                                      @QueryParam("email") @DefaultValue("") String email) {
        LOGGER.info("cxf endpoint: userDataFromEmail starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getUserDataFromEmail");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getAADUserDataFromEmail(request, email, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Parent group properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: userDataFromEmail end");
        return resp;
    }

    // Returns directory metadata for the user given by uId. Unlike userDataFromEmail, no tokenType
    // is passed. The observability subclass is getUserDataFromEmail, so log entries from this
    // endpoint and from userDataFromEmail share that tag.
    @GET
    @Path("/userAADMetaData")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "")
    })
    public Response userAADMetaData(@Context HttpServletRequest request,
                                         @QueryParam("uId") @DefaultValue("") String userId) {
        LOGGER.info("cxf endpoint: userAADMetaData starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getUserDataFromEmail");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        //Call Manager method
        final Response resp = ManagerUMC.getAADUserMetaData(request, userId);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "User metadata properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: userAADMetaData end");
        return resp;
    }


    // Starts the Azure login by asking generateLoginResponse for a response with a null redirect
    // and returning it unchanged. No session lookup is made. The INFO record is written without
    // inspecting the status of the generated response.
    @GET
    @Path("/login")
    @ApiResponse(responseCode = "302", description = "UMC login")
    public Response umcLogin(
            @Context HttpServletRequest request
    ){

        LOGGER.info("cxf endpoint: UMClogin starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("umclogin");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");

        //Create the loginUrl to Azure
        Response resp = ManagerUMC.generateLoginResponse(request, null);

        Obs.log("INFO", obsData, "The redirection URI to Azure auth was created correctly");

        LOGGER.info("cxf endpoint: UMCLogin end");
        return resp;
    }

    // Same flow as /login, but with the redirectUrl parameter forwarded. When the parameter is
    // missing, its default makes it an empty string, whereas /login passes null, so the manager
    // receives two distinct values for "no redirect".
    @GET
    @Path("/login/redirect")
    @ApiResponse(responseCode = "302", description = "UMC login")
    public Response umcLoginRedirect(
            @Context HttpServletRequest request,
            @QueryParam("redirectUrl") @DefaultValue("") String redirecturi
    ){

        LOGGER.info("cxf endpoint: umcLoginRedirect starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("umcLoginRedirect");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");

        //Create the loginUrl to Azure
        Response resp = ManagerUMC.generateLoginResponse(request, redirecturi);

        Obs.log("INFO", obsData, "The redirection URI to Azure auth was created correctly");

        LOGGER.info("cxf endpoint: umcLoginRedirect end");
        return resp;
    }

    // Decides its own outcome, unlike the other endpoints. Without a session it answers 401 with a
    // code-and-text JSON body. Otherwise it removes the session cookie, invalidates the session
    // and answers 200. The servlet response and context are injected only so the cookie can be
    // cleared.
    @GET
    @Path("/logout")
    @Produces("application/json; charset=UTF-8")
    @SecurityRequirement(name = "cookieAuth")
    public Response logOut(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @Context ServletContext servletContext
    ){
        LOGGER.info("cxf endpoint: logout starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("logout");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        Response resp;

        HttpSession httpSession = request.getSession(false);
        // A request that carries no live session takes this branch. Because getSession(false) does
        // not create one, no session is opened here just to be thrown away.
        if (!SessionManager.existsHttpSession(httpSession)) {
            resp = Response.status(Response.Status.UNAUTHORIZED).entity(CodeTextResponse.convertToJSON("10201", "There is no established session with the platform")).build();
        } else {
            // The user id is read while the session is still valid. Under the servlet API, an
            // invalidated HttpSession throws IllegalStateException on attribute access, so this
            // has to run before invalidateSession.
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);

            // The cookie is deleted before invalidate so that deleteCookie still receives a valid
            // session object. Reversing these two lines would hand it an invalidated session.
            SessionManager.deleteCookie(httpSession, request, response, servletContext);
            SessionManager.invalidateSession(httpSession);

            resp = Response.status(Response.Status.OK).entity(CodeTextResponse.convertToJSON("10000", "Successfully loged out")).build();
        }

        // A single logging call covers both branches and carries no success text. A 401 and a 200
        // are therefore told apart only by the response passed in.
        Obs.logFromResponseType(obsData, resp);

        return resp;
    }

    // Returns the partitions the session user may work in, honouring refreshCache, which defaults
    // to false. The session user is recorded before the manager call, but only refreshCache and
    // the request are passed on.
    @GET
    @Path("/myAllowedPartitions")
    @Produces("application/json; charset=UTF-8")
    @SecurityRequirement(name = "cookieAuth")
    public Response myAllowedPartitions(@Context HttpServletRequest request,
                                  @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache
    ) {
        LOGGER.info("cxf endpoint: myAllowedPartitions starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("myAllowedPartitions");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        // Starts empty so a request without a session still has a defined value. Here it is used
        // only for the observability context.
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Get the allowed partitions
        final Response resp = ManagerUMC.myAllowedPartitions(request, refreshCache);

        //Only successful responses are logged here
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "myAllowedPartitions returned");
        }

        LOGGER.info("cxf endpoint: myAllowedPartitions end");
        return resp;
    }

    // Asks the manager to reload the session user's roles in the session, together with the cached
    // partition parent groups. The manager takes only the request, so the user to refresh is
    // identified from the request itself. No body is read despite the JSON @Consumes.
    @POST
    @Path("/refreshMyRolesAndPartitionParentGroups")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response refreshMyRolesAndPartitionParentGroups(@Context HttpServletRequest request) {
        LOGGER.info("cxf endpoint: refreshMyRolesAndPartitionParentGroups starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("refreshMyRolesAndPartitionParentGroups");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        final Response resp = ManagerUMC.refreshLoggedUserRolesInSessionAndPartionsParentGroupCache(request);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "MyRolesAndPartitionParentGroups were refreshed");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: refreshMyRolesAndPartitionParentGroups end");
        return resp;
    }

    // id is a Long without a default, so it arrives as null when absent. A non-numeric value fails
    // conversion in JAX-RS before this method runs. The session user, or an empty string without a
    // session, is passed to the manager alongside the profile id.
    @GET
    @Path("/getProfileInfo")
    @Produces("application/json; charset=UTF-8")
    @SecurityRequirement(name = "cookieAuth")
    public Response getProfileInfo(@Context HttpServletRequest request,
                                                      @QueryParam("id") Long profileId
    ) {
        LOGGER.info("cxf endpoint: getProfileInfo starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getProfileInfo");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Get profile info
        final Response resp = ManagerUMC.getProfileInfo(request, userIdSession, profileId);

        if (resp.getStatus()== Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "getProfileInfo returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: getProfileInfo end");
        return resp;
    }

    // Returns the profiles the session user may see. It passes the session user id (empty without
    // a session), the optional profile id (null when absent) and refreshCache (false when absent)
    // to ManagerUMC.myAllowedProfiles.
    @GET
    @Path("/myAllowedProfiles")
    @Produces("application/json; charset=UTF-8")
    @SecurityRequirement(name = "cookieAuth")
    public Response myAllowedProfiles(@Context HttpServletRequest request,
                                        @QueryParam("id") Long profileId,
                                        @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache
    ) {
        LOGGER.info("cxf endpoint: myAllowedProfiles starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("myAllowedProfiles");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Get allowed profiles
        final Response resp = ManagerUMC.myAllowedProfiles(request, userIdSession, profileId, refreshCache);

        if (resp.getStatus()== Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "myAllowedProfiles returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: myAllowedProfiles end");
        return resp;
    }

    /**
     * Create a Profile and add it to the partition given a parameter
     */
    @POST
    @Path("/addProfile")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addProfile(@Context HttpServletRequest request,
                                      @QueryParam("name") @DefaultValue("") String profileName,
                                      @QueryParam("partitionId") @DefaultValue("") String partitionId) {
        // name and partitionId come from query parameters that default to empty. The session user
        // id, empty without a session, is passed as the acting user. On success the log text
        // embeds the raw name; for example, name=Ops yields "Profile Ops added".
        LOGGER.info("cxf endpoint: addProfile starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("addProfile");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Call Manager method
        final Response resp = ManagerUMC.addProfile(request, profileName, partitionId, userIdSession);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Profile "+ profileName+ " added");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: addProfile end");
        return resp;
    }

    /**
     * Delete a Profile
     */
    @POST
    @Path("/deleteProfile")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteProfile(@Context HttpServletRequest request,
                              @QueryParam("id") @DefaultValue("") Long profileId) {
        // Forwards the profile id and the session user id to ManagerUMC.deleteProfile. On success
        // the id is concatenated into the log text, so id=42 produces "Profile 42 deleted".
        LOGGER.info("cxf endpoint: deleteProfile starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("deleteProfile");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Call Manager method
        final Response resp = ManagerUMC.deleteProfile(request, profileId, userIdSession);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Profile "+ profileId+ " deleted");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: deleteProfile end");
        return resp;
    }

    // Renames the profile given by id to the value of name, passing the session user as the acting
    // user. It follows the same session, manager and logging sequence as deleteProfile, with
    // profileName added between the id and the user.
    @POST
    @Path("/renameProfile")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response renameProfile(@Context HttpServletRequest request,
                              @QueryParam("id") @DefaultValue("") Long profileId,
                                  @QueryParam("name") @DefaultValue("") String profileName) {
        LOGGER.info("cxf endpoint: deleteProfile starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("renameProfile");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Call Manager method
        final Response resp = ManagerUMC.renameProfile(request, profileId, profileName, userIdSession);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Profile "+ profileId+ " deleted");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }


        LOGGER.info("cxf endpoint: renameProfile end");
        return resp;
    }

    // Returns the groups attached to a profile. filterLoggedUserScope defaults to true, so an
    // absent parameter asks for the scoped result and a caller must send false explicitly to
    // request otherwise. id has no default and is null when missing.
    @GET
    @Path("/getProfileGroups")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response getProfileGroups(@Context HttpServletRequest request,
                                                   @QueryParam("id") Long profileId,
                                     @QueryParam("filterLoggedUserScope") @DefaultValue("true") Boolean filterLoggedUserScope,
                                     @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: getProfileGroups starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getProfileGroups");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        //Call Manager method
        final Response resp = ManagerUMC.getProfileGroups(request, profileId, filterLoggedUserScope, refreshCache);

        //Log observability message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Profile groups properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: getProfileGroups end");
        return resp;
    }

    // Returns the partition groups for the profile given by id, passing refreshCache and the
    // tokenType constant to the manager. The session user is recorded only for observability,
    // after the manager has answered.
    @GET
    @Path("/getProfilePartitionGroups")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response getProfilePartitionGroups(@Context HttpServletRequest request,
                                        @QueryParam("id") @DefaultValue("") Long profileId,
                                        @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache) {
        LOGGER.info("cxf endpoint: getProfilePartitionGroups starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getProfilePartitionGroups");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Integer tokenType = 1;
        //Call Manager method
        final Response resp = ManagerUMC.getProfilePartitionGroups(request, profileId, refreshCache, tokenType);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Profile partition groups properly retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: getProfilePartitionGroups end");
        return resp;
    }

    //Get profile users from a profile
    @GET
    @Path("/getProfileUsers")
    @Produces("application/json; charset=UTF-8")
    @SecurityRequirement(name = "cookieAuth")
    @Operation(
            summary = "Get profile users",
            description = "Returns the list of users related with the ProfileId in the 'prfiles_users' table in the DB"
    )
    public Response getProfileUsers(@Context HttpServletRequest request,
                                           @QueryParam("id") @DefaultValue("") Long profileId
    ) {
        // Returns the users linked to the profile given by id. The session user is recorded only
        // for observability; the manager receives just the request and the profile id.
        LOGGER.info("cxf endpoint: getProfileUsers starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getProfileUsers");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Get profile users data
        final Response resp = ManagerUMC.getProfileUsers(request, profileId);

        if (resp.getStatus()== Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "getProfileUsers returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: getProfileUsers end");
        return resp;
    }


    // Links group gId to profile pId, with the session user passed as the acting user. On success
    // both ids are concatenated into the log text; for example, pId=7 and gId=abc give "Profile 7
    // & Group abc added".
    @POST
    @Path("/addGroupToProfile")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addGroupToProfile(@Context HttpServletRequest request,
                              @QueryParam("pId") @DefaultValue("") Long profileId,
                              @QueryParam("gId") @DefaultValue("") String groupId) {
        LOGGER.info("cxf endpoint: addGroupToProfile starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("addGroupToProfile");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        final Response resp = ManagerUMC.addGroupToProfile(request, profileId, groupId, userIdSession);
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Profile "+ profileId+ " & Group "+ groupId + " added");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: addGroupToProfile end");
        return resp;
    }

    // Unlinks group gId from profile pId. Neither parameter has a default, so a missing value
    // arrives at the manager as null rather than as an empty string. The session user is passed as
    // the acting user.
    @POST
    @Path("/deleteGroupFromProfile")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteGroupFromProfile(@Context HttpServletRequest request,
                                   @QueryParam("pId") Long profileId,
                                   @QueryParam("gId") String groupId) {
        LOGGER.info("cxf endpoint: deleteGroupFromProfile starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("deleteGroupFromProfile");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        final Response resp = ManagerUMC.deleteGroupFromProfile(request, profileId, groupId, userIdSession);
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "Profile "+ profileId+ " & Group "+ groupId +" deleted");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: deleteGroupFromProfile end");
        return resp;
    }

    // Reports whether the caller manages the partition of the profile given by id. Only the
    // request and the profile id go to the manager, so the caller's identity has to be derived
    // from the request.
    @GET
    @Path("/isProfilePartitionManager")
    @Produces("application/json; charset=UTF-8")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "401", description = "There is no established session with the platform"),
            @ApiResponse(responseCode = "200", description = "Get the Parent tree groups of the user currently logged in")
    })
    public Response isProfilePartitionManager(@Context HttpServletRequest request,
                                              @QueryParam("id") @DefaultValue("") Long profileId
                                              ) {
        LOGGER.info("cxf endpoint: isProfilePartitionManager starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("isProfilePartitionManager");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        final Response resp = ManagerUMC.isProfilePartitionManager(request, profileId);

        //Send observability log message
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)){
            final String userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "isProfilePartitionManager retrieved");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: isProfilePartitionManager end");
        return resp;
    }

    // Get users profiles (from a user)
    @GET
    @Path("/getUserProfiles")
    @Produces("application/json; charset=UTF-8")
    @SecurityRequirement(name = "cookieAuth")
    @Operation(
            summary = "Get user profiles",
            description = "Returns a list of user profiles allowed for the user received as a param, filtered to the scoped profiles of the logged uer or not (depending the value of the second param)"
    )
    public Response getUserProfiles(@Context HttpServletRequest request,
                               @QueryParam("uId") String userId,
                               @QueryParam("scopedToLoggedUser") @DefaultValue("true") Boolean scopedToLoggedUser
    ) {
        // Returns the profiles of the user given by uId. scopedToLoggedUser defaults to true, so
        // the result is limited to the session user's scope unless the caller sends false. uId has
        // no default and is null when missing.
        LOGGER.info("cxf endpoint: getUserProfiles starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getUserProfiles");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Get user profiles data
        final Response resp = ManagerUMC.getUserProfiles(request, userId, scopedToLoggedUser);

        if (resp.getStatus()== Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "getUserProfiles returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: getUserProfiles end");
        return resp;
    }

    // Get users profiles with their groups (from a user)
    @GET
    @Path("/getUserProfilesWithGroups")
    @Produces("application/json; charset=UTF-8")
    @SecurityRequirement(name = "cookieAuth")
    @Operation(
            summary = "Get user profiles with their groups",
            description = "Returns a list of user Profiles with their Groups allowed for the user received as a param, filtered to the scoped profiles of the logged uer or not (depending the value of the second param)"
    )
    public Response getUserProfilesWithGroups(@Context HttpServletRequest request,
                                    @QueryParam("uId") String userId,
                                    @QueryParam("scopedToLoggedUser") @DefaultValue("2") Integer scopedToLoggedUser,
                                    @QueryParam("returnBasicFields") @DefaultValue("false") Boolean returnBasicFields
    ) {
        // scopedToLoggedUser is an Integer here, not a Boolean as in getUserProfiles, and defaults
        // to 2. It is passed unchanged, so the manager defines what each integer value selects.
        // returnBasicFields defaults to false.
        LOGGER.info("cxf endpoint: getUserProfilesWithGroups starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getUserProfilesWithGroups");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");
        //Get session
        HttpSession httpSession = request.getSession(false);
        String userIdSession = "";
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Get user profiles data
        final Response resp = ManagerUMC.getUserProfilesWithGroups(request, userId, scopedToLoggedUser, returnBasicFields);

        if (resp.getStatus()== Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "getUserProfilesWithGroups returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: getUserProfilesWithGroups end");
        return resp;
    }

    /**
     *Updates all the metadata values in profiles_users (DB) for a given userId and their profiles
     * based on the current values in Azure
     */
    @POST
    @Path("/updateUserMetadataInProfileUser")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateUserMetadataInProfileUser(@Context HttpServletRequest request,
                                                          @QueryParam("uId") @DefaultValue("") String userOID,
                                                          @QueryParam("pId") @DefaultValue("") Long profileId) {
        // Forwards uId, pId and the session user id to ManagerUMC.updateUserMetadataInProfileUser.
        // The observability subclass is addUserToProfileAsMember, so this endpoint's log entries
        // share that tag with the endpoint below.
        LOGGER.info("cxf endpoint: updateUserMetadataInProfileUser starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("addUserToProfileAsMember");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        String userIdSession = "";
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        final Response resp = ManagerUMC.updateUserMetadataInProfileUser(request, userOID, profileId, userIdSession);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "User metadata successfully updated in profiles_users");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: updateUserMetadataInProfileUser end");
        return resp;
    }

    @POST
    @Path("/addUserToProfileAsMember")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addUsertoProfileAsMember(@Context HttpServletRequest request,
                                  @QueryParam("uId") @DefaultValue("") String userOID,
                                  @QueryParam("pId") @DefaultValue("") Long profileId) {
        // Associates the user uId with profile pId as a member, with the session user passed as
        // the acting user. The session is read before the manager call so the acting user can be
        // forwarded.
        LOGGER.info("cxf endpoint: addUserToProfileAsMember starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("addUserToProfileAsMember");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        String userIdSession = "";
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        final Response resp = ManagerUMC.addUserToProfileAsMember(request, userOID, profileId, userIdSession);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "User associated to the Profile as member");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: addUserToProfileAsMember end");
        return resp;
    }

    /**
     * Removes a given user association with a profile
     */
    @POST
    @Path("/deleteUserFromProfileAsMember")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteUserfromProfileAsMember(@Context HttpServletRequest request,
                                                @QueryParam("uId") @DefaultValue("") String userOID,
                                                @QueryParam("pId") @DefaultValue("") Long profileId) {
        // Forwards uId, pId and the session user id to ManagerUMC.deleteUserFromProfileAsMember.
        // The success text is attached only for status 200, like the other changes.
        LOGGER.info("cxf endpoint: deleteUserFromProfileAsMember starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("deleteUserFromProfileAsMember");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        String userIdSession = "";
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        final Response resp = ManagerUMC.deleteUserFromProfileAsMember(request, userOID, profileId, userIdSession);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "User deleted from Profile as member");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: deleteUserFromProfileAsMember end");
        return resp;
    }

    /**
     * Runs the groups auto-nesting
     * @param prefix : Auto-nesting value to restrict the processing
     * @param dryRun : if dryRun a simulation is returned without real add/remove users,
     *               if not, users will be added/removed from groups
     */
    @POST
    @Path("/groupsAutoNesting")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response groupsAutoNesting(@Context HttpServletRequest request,
                                      @QueryParam("prefix") @DefaultValue("") String prefix,
                                      @QueryParam("dryRun") @DefaultValue("true") Boolean dryRun,
                                      @QueryParam("delaySeconds") @DefaultValue("0.0") Double delaySeconds) {
        // Delegates to GroupsAutoNesting instead of ManagerUMC. dryRun defaults to true, so a
        // request that omits it only simulates. delaySeconds defaults to 0.0 and is passed through
        // unchanged. The session user is recorded only in the observability context and is not
        // passed to the job.
        LOGGER.info("cxf endpoint: groupsAutoNesting starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("groupsAutoNesting");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        String userIdSession = "";
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Do the groups auto-nesting
        final Response resp = GroupsAutoNesting.setGroupsAutoNesting(request, prefix, dryRun, delaySeconds);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "groupsAutoNesting returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: groupsAutoNesting end");
        return resp;
    }

    @POST
    @Path("/migrateUsersByStructure")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response migrateUsersByStructure(@Context HttpServletRequest request,
                                      @QueryParam("sourceParentName") @DefaultValue("") String sourceParentName,
                                      @QueryParam("dryRun") @DefaultValue("true") Boolean dryRun,
                                      @QueryParam("delaySeconds") @DefaultValue("0.0") Double delaySeconds) {
        // Delegates to AADMigrateMembersByStructure with the source parent name, dryRun and
        // delaySeconds. As with auto-nesting, dryRun defaults to true, so changes are applied only
        // when a caller explicitly sends false.
        LOGGER.info("cxf endpoint: groupsAutoNesting starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("migrateUsersByStructure");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");
        //Get session
        String userIdSession = "";
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }

        //Migrate the users by structure
        final Response resp = AADMigrateMembersByStructure.migrateUsersByStructure(request, sourceParentName, dryRun, delaySeconds);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "migrateUsersByStructure returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: migrateUsersByStructure end");
        return resp;
    }

    // Hands the raw session object, rather than a user id, to SanityManager.doSanityCheck, and
    // adds no user to the observability context. dryRun defaults to true. The same path also
    // answers GET through sanityCheckGet, which behaves the same apart from the recorded HTTP
    // method.
    @POST
    @Path("/sanityCheck")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response sanityCheck(@Context HttpServletRequest request,
                                      @QueryParam("dryRun") @DefaultValue("true") Boolean dryRun
                                ) {
        LOGGER.info("cxf endpoint: sanityCheck starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("migrateUsersByStructure");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("POST");
        obsData.getContext().setClientSource("api");


        // Because getSession(false) is used, SanityManager receives null for a caller without a
        // session and has to handle that case itself.
        HttpSession httpSession = request.getSession(false);
        final Response resp = SanityManager.doSanityCheck(httpSession, dryRun);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "sanityCheckGet returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: sanityCheck end");
        return resp;
    }

    // GET twin of sanityCheck with the same dryRun default and the same delegation, so either verb
    // triggers the same check. The observability context records GET instead of POST.
    @GET
    @Path("/sanityCheck")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response sanityCheckGet(@Context HttpServletRequest request,
                                @QueryParam("dryRun") @DefaultValue("true") Boolean dryRun
    ) {
        LOGGER.info("cxf endpoint: sanityCheck starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("migrateUsersByStructure");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");


        HttpSession httpSession = request.getSession(false);
        final Response resp = SanityManager.doSanityCheck(httpSession, dryRun);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "sanityCheckGet returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: sanityCheck end");
        return resp;
    }

    // Returns a sanity-check counter for the session user. The user id read from the session, or
    // an empty string without one, is passed to ManagerUMC.getMySCCounter together with the
    // request.
    @GET
    @Path("/getMySanityCheckCounter")
    @Produces("application/json; charset=UTF-8")
    public Response getMySanityCheckCounter(@Context HttpServletRequest request,
                                @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache
    ) {
        LOGGER.info("cxf endpoint: getMySanityCheckCounter starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getMySanityCheckCounter");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        String userIdSession = "";
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        final Response resp = ManagerUMC.getMySCCounter(request, userIdSession);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "getMySanityCheckCounter returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: getMySanityCheckCounter end");
        return resp;
    }

    // The Java method name differs from its path, getProfilesUsersWithFlagsInMyPartitions. The
    // manager receives the request and refreshCache (false when absent); the session user is used
    // here only for observability.
    @GET
    @Path("/getProfilesUsersWithFlagsInMyPartitions")
    @Produces("application/json; charset=UTF-8")
    public Response getProfilesUsersInMyPartitions(@Context HttpServletRequest request,
                                            @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache
    ) {
        LOGGER.info("cxf endpoint: getProfilesUsersInMyPartitions starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getProfilesUsersInMyPartitions");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        String userIdSession = "";
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        final Response resp = ManagerUMC.getProfilesUsersWithFlagsInUserLoggedPartitions(request, refreshCache);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "getProfilesUsersInMyPartitions returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: getProfilesUsersInMyPartitions end");
        return resp;
    }

    // Returns pending actions in the partitions of the logged-in user. The manager receives the
    // request and refreshCache (false when absent), and the session user is recorded only in the
    // observability context.
    @GET
    @Path("/getPendingActionsInMyPartitions")
    @Produces("application/json; charset=UTF-8")
    public Response getPendingActionsInMyPartitions(@Context HttpServletRequest request,
                                                   @QueryParam("refreshCache") @DefaultValue("false") Boolean refreshCache
    ) {
        LOGGER.info("cxf endpoint: getPendingActionsInMyPartitions starts");

        //OBS Init context
        ObservabilityData obsData = new ObservabilityData();
        obsData.setContext(new ObservabilityContext());
        Obs.setInfoFromHeadersHttpServletRequest(obsData, request);
        obsData.getContext().setClass_("businesslogic");
        obsData.getContext().setSubclass("getPendingActionsInMyPartitions");
        obsData.getContext().setType("hit");
        obsData.getContext().setApiApiCall(true);
        obsData.getContext().setHttpRequestMethod("GET");
        obsData.getContext().setClientSource("api");

        String userIdSession = "";
        HttpSession httpSession = request.getSession(false);
        if (SessionManager.existsHttpSession(httpSession)) {
            userIdSession = SessionManager.getUserIdFromSession(httpSession);
            obsData.getContext().setUserEmail(userIdSession);
        }
        final Response resp = ManagerUMC.getPendingActionsInUserLoggedPartitions(request, refreshCache);

        if (resp.getStatus()==Response.Status.OK.getStatusCode()){
            Obs.logFromResponseType(obsData, resp, "getPendingActionsInMyPartitions returned");
        } else {
            Obs.logFromResponseType(obsData, resp);
        }

        LOGGER.info("cxf endpoint: getPendingActionsInMyPartitions end");
        return resp;
    }


}
