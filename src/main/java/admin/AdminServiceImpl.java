package admin;

import com.hivemq.extension.sdk.api.services.admin.AdminService;

/**
 * The admin service handed to extensions. It has no members, as no caller uses any.
 */
public class AdminServiceImpl implements AdminService {
}
