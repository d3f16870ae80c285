// The data types of the views' datasets: handle-data refuses a row whose required field is empty.
var datatypes = {
	user: {
		fields: {
			name: { required: true },
			email: {}
		}
	}
};
