// The demo/user view: "client" is handed to the page (user.u.js), "server" names what the data
// calls run.
({
	client: {
		title: "Users",
		datasets: { users: { dataType: "user", pageSize: 10 } },
		components: { save: {}, remove: {}, check: {} }
	},
	server: {
		datasets: {
			users: { statement: "user.list", dataType: "user" }
		},
		components: {
			save: { statement: "user.save" },
			remove: { statement: "user.remove" },
			check: { statement: "#sessionService.checkSession" }
		}
	}
})
