// Service aliases and their paths: xu.services.getServiceByAlias(alias).path
var services = {
	users: { path: "/demo/user" }
};
